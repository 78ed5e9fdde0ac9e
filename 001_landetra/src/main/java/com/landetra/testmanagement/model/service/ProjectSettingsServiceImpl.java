package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectSettingsPerPlan;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.QueryHelper;
import com.google.common.collect.Lists;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.locks.Lock;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

/**
 * User Settings per project service
 */
public class ProjectSettingsServiceImpl implements ProjectSettingsService {
	// Active objects service
	private final ActiveObjects _ao;
	// Locking name for the service
	private static final String LOCK_NAME = ProjectSettingsServiceImpl.class.getName() + ".myLockedTask";

	/**
	 * One lock name is shared by every get-or-create here. First calls for any user or project
	 * therefore serialise across the cluster.
	 */
	private final ClusterLockService _clusterLockService;

	/**
	 * Constructor
	 * 
	 * @param ao
	 *            The Active Objects service (injected)
	 * @param clusterLockService
	 *            The Cluster Lock service (injected)
	 */
	public ProjectSettingsServiceImpl(ActiveObjects ao, ClusterLockService clusterLockService) {
		_ao = ao;
		_clusterLockService = clusterLockService;
	}

	@Override
	public ProjectSettings getProjectSettings(ApplicationUser user, Project prj) {
		// Load and create run under one lock, so two concurrent first calls cannot both insert a
		// row.
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			ProjectSettings settings = loadProjectSettings(user, prj);
			if (settings == null) {
				// createDefaultSettings takes the same lock again while it is held. This relies on
				// the lock being reentrant for the holding thread.
				return AoSanitizer.sanitize(createDefaultSettings(user, prj));
			} else {
				return AoSanitizer.sanitize(settings);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public ProjectSettingsPerPlan getProjectSettings(ApplicationUser user, Project prj, TestPlan plan) {
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			// Checks run inside the lock. The finally block releases it when they throw.
			if (user == null) {
				throw new InvalidParameterException("user");
			}
			if (prj == null) {
				throw new InvalidParameterException("prj");
			}
			if (plan == null) {
				throw new InvalidParameterException("plan");
			}
			ProjectSettingsPerPlan settings = loadProjectSettings(user, prj, plan);
			if (settings == null) {
				settings = createDefaultSettings(user, prj, plan);
			}
			return AoSanitizer.sanitize(settings);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void storeProjectSettings(ApplicationUser user, Project prj, ProjectSettings settings) {
		if (user == null) {
			throw new InvalidParameterException("user");
		}
		if (prj == null) {
			throw new InvalidParameterException("prj");
		}
		if (settings == null) {
			throw new InvalidParameterException("settings");
		}
		// Only the entity is persisted. user and prj are checked but never compared with its
		// fields.
		settings.save();
	}

	@Override
	public void storeProjectSettings(ApplicationUser user, Project prj, ProjectSettingsPerPlan settings) {
		if (user == null) {
			throw new InvalidParameterException("user");
		}
		if (prj == null) {
			throw new InvalidParameterException("prj");
		}
		if (settings == null) {
			throw new InvalidParameterException("settings");
		}
		settings.save();
	}

	/**
	 * Map String constant to boolean (null - default)
	 * 
	 * @param value
	 *            The value to check
	 * @param defaultValue
	 *            The default value to use if value is null
	 * @return The boolean value
	 */
	@Override
	public boolean isBooleanTrue(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		} else {
			// This is an exact, case-sensitive match with "yes". Any other non-null value, such as
			// "YES" or "no", is false.
			return value.compareTo(VALUE_YES) == 0;
		}
	}

	/**
	 * String constant to correspond the boolean value
	 * 
	 * @param value
	 *            The boolean value
	 * @return Yes or No
	 */
	@Override
	public String mapBoolean(boolean value) {
		return value ? VALUE_YES : VALUE_NO;
	}

	/**
	 * Forms the value of string for node id
	 * 
	 * @param id
	 *            The ID to form string value
	 * @return The string value to store in lastNode
	 */
	@Override
	public String formLastFolderNode(long id) {
		// The id is turned into a plain string first, so MessageFormat adds no grouping. For
		// example, 1234 gives "f-1234", not "f-1,234".
		return MessageFormat.format("{0}{1}", PREFIX_LAST_NODE_FOLDER, Long.valueOf(id).toString());
	}

	/**
	 * Forms the value of string for item id
	 * 
	 * @param id
	 *            The ID to form the string value
	 * @return The string value to store in lastNode
	 */
	@Override
	public String formLastItemNode(long id) {
		return MessageFormat.format("{0}{1}", PREFIX_LAST_NODE_ITEM, Long.valueOf(id).toString());
	}

	/**
	 * Check if lastNode is folder node
	 * 
	 * @param lastNode
	 *            The last node value
	 * @return true if last node is folder
	 */
	@Override
	public boolean isLastNodeFolder(String lastNode) {
		// Only a value that starts with the folder prefix counts. Item values and null give false.
		return lastNode != null && lastNode.indexOf(PREFIX_LAST_NODE_FOLDER) == 0;
	}

	/**
	 * Retrieves node ID part from last node value
	 * 
	 * @param lastNode
	 *            The last node value
	 * @return The node ID part
	 */
	@Override
	public long getLastNodeId(String lastNode) {
		if (lastNode == null) {
			return -1;
		}
		int idx;
		// Anything without the folder prefix is assumed to carry the item prefix, and that many
		// characters are skipped. For example, "f-42" and "i-42" both give 42.
		if (lastNode.indexOf(PREFIX_LAST_NODE_FOLDER) == 0) {
			idx = PREFIX_LAST_NODE_FOLDER.length();
		} else {
			idx = PREFIX_LAST_NODE_ITEM.length();
		}

		String numPart = lastNode.substring(idx);
		try {
			// A non-numeric remainder gives -1, the same result as null input.
			return Long.parseLong(numPart);
		} catch (Exception ex) {
		}
		return -1;
	}

	private ProjectSettings loadProjectSettings(ApplicationUser user, Project prj) {
		if (user == null) {
			throw new InvalidParameterException("user");
		}
		if (prj == null) {
			throw new InvalidParameterException("prj");
		}
		// Rows are ordered by ID, so the row with the lowest ID is the one kept.
		List<ProjectSettings> list = Lists.newArrayList(_ao.find(ProjectSettings.class, QueryHelper
				.select(ProjectSettings.class).where("USER_ID = ? AND PROJECT = ?", user.getKey(), prj.getId())
				.order("ID")));
		if (list.isEmpty()) {
			return null;
		} else {
			// Delete duplicates, keeping the first one
			if (list.size() > 1) {
				// Every row after the first is deleted. This runs under the caller's lock.
				for (int i = 1; i < list.size(); i++) {
					_ao.delete(new RawEntity[]{list.get(i)});
				}
			}

			return AoSanitizer.sanitize(list.get(0));
		}
	}

	private ProjectSettingsPerPlan loadProjectSettings(ApplicationUser user, Project prj, TestPlan plan) {
		// There is no ordering and no duplicate cleanup, so with several matches any one of them
		// may be returned. Callers check for null arguments before calling this.
		ProjectSettingsPerPlan[] plans = _ao.find(
				ProjectSettingsPerPlan.class,
				QueryHelper.select(ProjectSettingsPerPlan.class)
						.where("USER_ID = ? AND PROJECT = ? AND TEST_PLAN = ?", user.getKey(), prj.getId(),
								Integer.valueOf(plan.getID())));

		return plans.length == 0 ? null : AoSanitizer.sanitize(plans[0]);
	}

	private ProjectSettings createDefaultSettings(ApplicationUser user, Project prj) {
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			ProjectSettings settings = _ao.create(ProjectSettings.class, new DBParam[0]);
			// New rows start with auto numbering and tree tooltips turned on, both stored as
			// "yes".
			settings.setAutoNumbering(VALUE_YES);
			settings.setShowTreeTooltips(VALUE_YES);
			settings.setUser(user.getKey());
			settings.setProject(prj.getId());
			settings.save();
			return AoSanitizer.sanitize(settings);
		} finally {
			lock.unlock();
		}

	}

	private ProjectSettingsPerPlan createDefaultSettings(ApplicationUser user, Project prj, TestPlan plan) {
		Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
		lock.lock();
		try {
			ProjectSettingsPerPlan settings = _ao.create(ProjectSettingsPerPlan.class, new DBParam[0]);
			settings.setUser(user.getKey());
			settings.setProject(prj.getId());
			settings.setTestPlan(plan.getID());
			settings.save();
			// The entity is returned unsanitised. The caller sanitises it.
			return settings;
		} finally {
			lock.unlock();
		}
	}

	// The value corresponds to yes
	private final String VALUE_YES = "yes";

	// The value corresponds to No
	private final String VALUE_NO = "no";

	// The prefix for the node of folder
	private final String PREFIX_LAST_NODE_FOLDER = "f-";

	// The prefix for the item node
	private final String PREFIX_LAST_NODE_ITEM = "i-";

}
