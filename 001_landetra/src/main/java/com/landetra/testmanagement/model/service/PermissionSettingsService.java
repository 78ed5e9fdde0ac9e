/*
 * Declares reading and saving the plugin's access settings: whether user access is limited by
 * role, and whether only registered projects are visible. Each method runs in an ActiveObjects
 * transaction.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.landetra.testmanagement.model.ao.PermissionSettings;

@Transactional
public interface PermissionSettingsService {
    PermissionSettings getPermissionSettings();

    PermissionSettings savePermissionSettings(Boolean limitUserAccess, Boolean projectVisibility);

    PermissionSettings saveLimitUserAccess(Boolean limitUserAccess);

    PermissionSettings saveProjectVisibility(Boolean projectVisibility);
}
