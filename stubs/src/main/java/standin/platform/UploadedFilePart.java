// Stand-in for the host's REST multipart file part, written from this project's calls.
package standin.platform;

import com.atlassian.plugins.rest.api.multipart.FilePart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.glassfish.jersey.media.multipart.BodyPartEntity;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * One uploaded file of a multipart form request, held in memory: the file name and content type
 * that the client sent, and the content. The host's REST layer hands a resource parameter marked
 * @MultipartFormParam(name) the parts of that form field (fromForm).
 */
public final class UploadedFilePart implements FilePart
{
    private final String name;

    private final String contentType;

    private final byte[] content;

    public UploadedFilePart(String name, String contentType, byte[] content)
    {
        this.name = name;
        this.contentType = contentType;
        this.content = content.clone();
    }

    /**
     * The parts of the form's field, in the order sent; none when the form has no such field.
     */
    public static List<FilePart> fromForm(FormDataMultiPart form, String fieldName) throws IOException
    {
        List<FilePart> parts = new ArrayList<>();
        List<FormDataBodyPart> fields = form.getFields(fieldName);
        if (fields == null)
        {
            return parts;
        }
        for (FormDataBodyPart field : fields)
        {
            String fileName = field.getContentDisposition() == null ? null : field.getContentDisposition().getFileName();
            String contentType = field.getMediaType() == null ? null : field.getMediaType().toString();
            byte[] content;
            Object entity = field.getEntity();
            if (entity instanceof BodyPartEntity)
            {
                try (InputStream stream = ((BodyPartEntity) entity).getInputStream())
                {
                    content = stream.readAllBytes();
                }
            }
            else
            {
                content = field.getValue().getBytes(StandardCharsets.UTF_8);
            }
            parts.add(new UploadedFilePart(fileName, contentType, content));
        }
        return parts;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(content);
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }
}
