/*
 * Finds the inputs of an import from the shared settings: the result XML files matching the
 * configured path, and an optional XSLT stylesheet. Both methods report problems by returning an
 * empty list or null rather than throwing.
 */
package com.landetra.testmanagement.importer.junit.importutil;

import com.landetra.testmanagement.importer.junit.ApplicationSettings;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileUtil
{
    private final ApplicationSettings applicationSettings;

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    public FileUtil(ApplicationSettings applicationSettings)
    {
        this.applicationSettings = applicationSettings;
    }

    public List<String> getXMLFilePaths()
    {
        List<String> resultFilePaths = new ArrayList<>();
        // The extension test is case-sensitive and applies to the pattern itself, so
        // reports/TEST-*.xml passes while results.XML is rejected with an empty list.
        String extension = FilenameUtils.getExtension(applicationSettings.getXmlFilePath());

        if (!extension.equals("xml"))
        {
            log.error("\nThe specified file path contains an unsupported extension. Only .xml files can be read.\n" +
                    "Please specify a valid file path.\n");
            return resultFilePaths;
        }

        String fullPath = FilenameUtils.getFullPath(applicationSettings.getXmlFilePath());
        // Only the file-name part may hold wildcards. For reports/TEST-*.xml the folder reports/
        // is listed and every entry matching TEST-*.xml is returned, in the order listFiles gives.
        String fileName = FilenameUtils.getName(applicationSettings.getXmlFilePath());
        File dir = new File(fullPath.isEmpty() ? "." : fullPath);
        FileFilter fileFilter = new WildcardFileFilter(fileName);
        // A path without a folder lists the current folder. listFiles gives null when the path is
        // not a readable directory, which yields an empty result.
        File[] files = dir.listFiles(fileFilter);

        if (files != null)
        {
            Arrays.stream(files)
                    .forEach(file -> resultFilePaths.add(file.getPath()));
        }


        return resultFilePaths;
    }

    public File getResultXslt()
    {
        // Returns null for a blank setting or for a path that is not an existing regular file,
        // such as a folder.
        String fileString = applicationSettings.getResultXsltPath();
        if (Helper.nullOrEmpty(fileString))
        {
            return null;
        }

        File resultXslt = new File(fileString);

        if (!resultXslt.isFile())
        {
            return null;
        }

        return resultXslt;
    }
}
