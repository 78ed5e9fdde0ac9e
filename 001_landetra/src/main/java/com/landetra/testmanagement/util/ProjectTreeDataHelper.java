package com.landetra.testmanagement.util;

import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;

/**
 * Helper class for conversions between data and project tree classes
 *
 */
public class ProjectTreeDataHelper {
	
	/**
	 * Cast project tree folder object to Json data object
	 * @param folder
	 * 		Folder to cast
	 * @return
	 * 		Data folder object
	 */
	public static ProjectTreeDataFolder folderToData(ProjectTreeFolder folder, String displayName) {
		// Copies folder fields into the JSON object. The display name comes from the caller, not
		// the folder, so it can differ from name.
		ProjectTreeDataFolder result = new ProjectTreeDataFolder();
		result.id = folder.getID();
		result.name = folder.getName();
		result.name_display = displayName;
		result.parent = folder.getParent();
		result.position = folder.getPosition();
		return result;
	}

}
