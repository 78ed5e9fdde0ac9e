/*
 * Stores one global permission-settings row through Active Objects, holding whether user access is
 * limited and whether projects are visible. Every read goes through loadPermissionSettings, which
 * uses the first row found. getPermissionSettings creates the row with defaults on first use and
 * fills null columns with access not limited and projects visible. Each write, and the create on
 * first read, runs under one cluster lock named after the class and reloads the row inside it, so
 * callers racing to create the row do not both insert one. Results pass through
 * AoSanitizer.sanitize before being returned.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.landetra.testmanagement.model.ao.PermissionSettings;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.LoggerHelper;

import java.security.InvalidParameterException;
import java.util.concurrent.locks.Lock;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.ArrayUtils;

public class PermissionSettingsServiceImpl implements PermissionSettingsService {

	private ActiveObjects ao;

	private static final String LOCK_NAME = PermissionSettingsServiceImpl.class.getName() + ".myLockedTask";

	private final ClusterLockService clusterLockService;

	private final LoggerHelper loggerHelper = new LoggerHelper(PermissionSettingsServiceImpl.class);

	/**
	 * Constructor
	 * 
	 * @param ao
	 *            The Active Objects service (injected)
	 * @param clusterLockService
	 *            The Cluster Lock service (injected)
	 */
	public PermissionSettingsServiceImpl(ActiveObjects ao, ClusterLockService clusterLockService) {
		this.ao = ao;
		this.clusterLockService = clusterLockService;
	}

	@Override
	public PermissionSettings getPermissionSettings() {
		PermissionSettings permissionSettings = loadPermissionSettings();

		if (permissionSettings == null) {
			// With no row stored, one is created under the cluster lock and saved with access not
			// limited and projects visible. These are the same defaults used below for null columns.
			Lock lock = clusterLockService.getLockForName(LOCK_NAME);
			lock.lock();
			try {
				// Reload after taking the lock, because another caller may have created the row
				// while this one waited; without this second check two rows could be inserted.
				permissionSettings = loadPermissionSettings();
				if (permissionSettings == null) {
					return AoSanitizer.sanitize(savePermissionSettings(false, true));
				}
			} finally {
				lock.unlock();
			}
			// Reached when another caller created the row between the first load and taking the
			// lock.
			return AoSanitizer.sanitize(permissionSettings);
		} else {
			// Null columns are filled in memory only; nothing is saved on this path.
			if (permissionSettings.getLimitUserAccess() == null) {
				permissionSettings.setLimitUserAccess(false);
			}

			if (permissionSettings.getProjectVisibility() == null) {
				permissionSettings.setProjectVisibility(true);
			}
			return AoSanitizer.sanitize(permissionSettings);
		}
	}

	private PermissionSettings loadPermissionSettings() {
		loggerHelper.start("loadPermissionSettings");
		try {
			PermissionSettings[] list = ao.find(PermissionSettings.class, Query.select());
			// Extra rows are ignored and only the first is used; a null or empty result gives
			// null.
			PermissionSettings permissionSettings = ArrayUtils.isNotEmpty(list) ? list[0] : null;

			loggerHelper.end("loadPermissionSettings");

			return permissionSettings;

		} catch (Exception e) {
			loggerHelper.error(e);
			// Any failure, including one from find, is rethrown unchecked, and the end of the call
			// is not logged.
			throw new RuntimeException("Failed to load permission settings", e);
		}
	}

	@Override
	public PermissionSettings savePermissionSettings(Boolean access, Boolean visibility) {

		// The lock is taken before the null checks, so a rejected argument still passes through
		// finally and releases it.
		Lock lock = clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			if (access == null) {
				throw new InvalidParameterException("access");
			}

			if (visibility == null) {
				throw new InvalidParameterException("visibility");
			}

			PermissionSettings permissionSettings = loadPermissionSettings();

			if (permissionSettings == null) {
				permissionSettings = ao.create(PermissionSettings.class, new DBParam[0]);
			}

			permissionSettings.setLimitUserAccess(access);

			permissionSettings.setProjectVisibility(visibility);

			permissionSettings.save();

			return AoSanitizer.sanitize(permissionSettings);

		} finally {
			lock.unlock();
		}

	}

	@Override
	public PermissionSettings saveLimitUserAccess(Boolean access) {
		if (access == null) {
			throw new InvalidParameterException("access");
		}

		Lock lock = clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			PermissionSettings permissionSettings = loadPermissionSettings();

			if (permissionSettings == null) {
				permissionSettings = ao.create(PermissionSettings.class, new DBParam[0]);
				// A new row gets visibility true so it matches the defaults that
				// getPermissionSettings applies.
				permissionSettings.setProjectVisibility(true);
			}

			permissionSettings.setLimitUserAccess(access);

			permissionSettings.save();

			return AoSanitizer.sanitize(permissionSettings);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public PermissionSettings saveProjectVisibility(Boolean visibility) {
		if (visibility == null) {
			throw new InvalidParameterException("visibility");
		}

		Lock lock = clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			PermissionSettings permissionSettings = loadPermissionSettings();

			if (permissionSettings == null) {
				permissionSettings = ao.create(PermissionSettings.class, new DBParam[0]);
				// A new row gets access not limited, the same default that getPermissionSettings
				// applies to a null column.
				permissionSettings.setLimitUserAccess(false);
			}

			permissionSettings.setProjectVisibility(visibility);

			permissionSettings.save();

			return AoSanitizer.sanitize(permissionSettings);
		} finally {
			lock.unlock();
		}
	}
}
