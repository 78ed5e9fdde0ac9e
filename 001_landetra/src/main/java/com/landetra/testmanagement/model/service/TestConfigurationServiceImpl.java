/*
 * Persists configurations, their attributes and attribute values through Active Objects, passing
 * each entity through AoSanitizer before returning it. Configurations belong to a project by
 * project id, and attributes belong to a configuration by its ID. Each entity also stores a
 * trimmed, lower-cased copy of its name in NAME_LC, which the lookups and the duplicate-name
 * checks compare against. An attribute's values live in one comma-joined string column, so the
 * value methods read it, split it, change the list and join it back.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.Configuration;
import com.landetra.testmanagement.model.ao.ConfigurationAttribute;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.QueryHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.StringUtils;

public class TestConfigurationServiceImpl implements TestConfigurationService {

	/**
	 * Every read, create, save and delete in this class goes through this Active Objects handle.
	 */
	private ActiveObjects ao;

	public TestConfigurationServiceImpl(final ActiveObjects ao) {
		this.ao = ao;
	}

	// #region Configuration

	@Override
	public Configuration getConfiguration(long confId) {
		// Entity IDs are positive, so zero or a negative id is refused before any query runs.
		if (confId <= 0) {
			throw new InvalidParameterException("configurationId");
		}
		List<Configuration> fl = new ArrayList(
				Arrays.asList(ao.find(Configuration.class, QueryHelper.select(Configuration.class)
						.where("ID = ?", confId))));
		// An unknown id gives null rather than an exception.
		return fl.isEmpty() ? null : AoSanitizer.sanitize(fl.get(0));
	}

	@Override
	public List<Configuration> getConfigurations(Project prj) {
		if (prj == null) {
			throw new InvalidParameterException("prj");
		}
		final List<Configuration> list = new ArrayList<>();
		// Rows are streamed in NAME order into the list captured by the callback, and the list is
		// sanitized once all rows are read.
		ao.stream(Configuration.class, QueryHelper.select(Configuration.class)
				.where("PROJECT = ?", prj.getId()).order("NAME"), new EntityStreamCallback<Configuration, Integer>() {
					@Override
					public void onRowRead(Configuration fld) {
						list.add(fld);
					}
				});
		return AoSanitizer.sanitize(list);
	}

	@Override
	public Configuration getProjectConfiguration(Project prj, long confId) {
		if (prj == null) {
			throw new InvalidParameterException("prj");
		}
		// Matching on project as well as ID means a configuration id from another project yields
		// null.
		Configuration[] fl = ao.find(Configuration.class, QueryHelper.select(Configuration.class)
				.where("PROJECT = ? AND ID = ?", prj.getId(), confId));
		return (0 == fl.length) ? null : AoSanitizer.sanitize(fl[0]);
	}

	@Override
	public Configuration getProjectConfigurationByName(Project prj, String name) {
		if (prj == null) {
			throw new InvalidParameterException("prj");
		}
		if (StringUtils.isEmpty(name)) {
			throw new InvalidParameterException("name");
		}
		Configuration[] fl = ao.find(Configuration.class, QueryHelper.select(Configuration.class)
				.where("PROJECT = ? AND NAME_LC = ?", new Object[] { prj.getId(), name.trim().toLowerCase() }));
		return (0 == fl.length) ? null : AoSanitizer.sanitize(fl[0]);
	}

	@Override
	public Configuration addConfiguration(Project prj, String name, String desc) {
		if (prj == null) {
			throw new InvalidParameterException("prj");
		}
		// Only null and zero-length names are refused here; the name is not trimmed before this
		// test.
		if ((name == null) || (name.length() == 0)) {
			throw new InvalidParameterException("name");
		}
		if (desc == null) {
			throw new InvalidParameterException("description");
		}
		// The row is created with no initial parameters, then filled by the setters and written by
		// save().
		Configuration fld = ao.create(Configuration.class, new DBParam[0]);
		fld.setProject(prj.getId());
		fld.setName(name);
		// Keeps the lookup key in step with the display name, for example "  Windows 10" is stored
		// as "windows 10".
		fld.setNameLC(name.trim().toLowerCase());
		fld.setDescription(desc);
		fld.save();
		return AoSanitizer.sanitize(fld);
	}

	@Override
	public Configuration editConfiguration(Configuration fld, String name, String desc) {
		if (fld == null) {
			throw new InvalidParameterException("configuration");
		}
		if ((name == null) || (name.length() == 0)) {
			throw new InvalidParameterException("name");
		}
		if (desc == null) {
			throw new InvalidParameterException("description");
		}
		fld.setName(name);
		// Name and NAME_LC are changed together so that lookups by name and duplicate checks see
		// the new name.
		fld.setNameLC(name.trim().toLowerCase());
		fld.setDescription(desc);
		fld.save();
		return AoSanitizer.sanitize(fld);
	}

	@Override
	public Configuration deleteConfiguration(Configuration fld) {
		if (fld == null) {
			throw new InvalidParameterException("configuration");
		}
		// The configuration row is deleted first, and its attributes are then found through the ID
		// still held by the in-memory entity.
		ao.delete(new RawEntity[] { fld });
		List<ConfigurationAttribute> attributes = getAttributes(fld);
		for (ConfigurationAttribute attr : attributes) {
			// Each attribute is loaded again by its ID and deleted, which removes its stored
			// values with it.
			deleteAttribute(getAttribute(attr.getID()));
		}
		return AoSanitizer.sanitize(fld);
	}

	@Override
	public boolean checkConfigurationName(Project prj, String name) {
		final List<Configuration> list = new ArrayList<>();
		// No argument checks run here, so prj and name must be non-null.
		final String nameToCheck = name.trim().toLowerCase();
		ao.stream(Configuration.class, QueryHelper.select(Configuration.class)
				.where("NAME_LC = ? AND PROJECT = ?", new Object[] { nameToCheck, prj.getId() }), new EntityStreamCallback<Configuration, Integer>() {
					public void onRowRead(Configuration config) {
						list.add(config);
					}
				});
		// True means the name is already taken in that project.
		return !list.isEmpty();
	}

	@Override
	public boolean checkConfigurationName(Project prj, String name, Configuration excludedConfiguration) {
		final List<Configuration> list = new ArrayList<>();
		final String nameToCheck = name.trim().toLowerCase();
		// The configuration being edited is left out by its ID, so renaming "Linux" to "linux" on
		// that same configuration is not reported as a clash.
		ao.stream(Configuration.class, QueryHelper
				.select(Configuration.class).where("NAME_LC = ? AND PROJECT = ? AND ID != ?", new Object[] { nameToCheck, prj.getId(), excludedConfiguration.getID() }),
				new EntityStreamCallback<Configuration, Integer>() {
					public void onRowRead(Configuration config) {
						list.add(config);
					}
				});
		return !list.isEmpty();
	}

	// #endregion

	// #region Attribute

	@Override
	public ConfigurationAttribute getAttribute(long attrId) {
		if (attrId <= 0) {
			throw new InvalidParameterException("attributeId");
		}
		List<ConfigurationAttribute> fl = new ArrayList(
				Arrays.asList(ao.find(ConfigurationAttribute.class, QueryHelper.select(ConfigurationAttribute.class)
						.where("ID = ?", attrId))));
		return fl.isEmpty() ? null : AoSanitizer.sanitize(fl.get(0));
	}

	@Override
	public List<ConfigurationAttribute> getAttributes(Configuration config) {
		if (config == null) {
			throw new InvalidParameterException("configuration");
		}
		final List<ConfigurationAttribute> list = new ArrayList<>();
		// Attributes of one configuration come back in NAME order.
		ao.stream(ConfigurationAttribute.class, QueryHelper.select(ConfigurationAttribute.class)
				.where("CONFIGURATION = ?", config.getID()).order("NAME"), new EntityStreamCallback<ConfigurationAttribute, Integer>() {
					@Override
					public void onRowRead(ConfigurationAttribute fld) {
						list.add(fld);
					}
				});
		return AoSanitizer.sanitize(list);
	}

	@Override
	public ConfigurationAttribute addAttribute(Configuration config, String name) {
		if (config == null) {
			throw new InvalidParameterException("configuration");
		}
		if ((name == null) || (name.length() == 0)) {
			throw new InvalidParameterException("name");
		}
		ConfigurationAttribute fld = ao.create(ConfigurationAttribute.class, new DBParam[0]);
		// The attribute is linked to its configuration only through the configuration's ID.
		fld.setConfiguration(config.getID());
		fld.setName(name);
		fld.setNameLC(name.trim().toLowerCase());
		fld.save();
		return AoSanitizer.sanitize(fld);
	}

	@Override
	public ConfigurationAttribute editAttribute(ConfigurationAttribute attr, String name) {
		if (attr == null) {
			throw new InvalidParameterException("attribute");
		}
		if ((name == null) || (name.length() == 0)) {
			throw new InvalidParameterException("name");
		}
		// Name and NAME_LC are updated together, as for configurations.
		attr.setName(name);
		attr.setNameLC(name.trim().toLowerCase());
		attr.save();
		return AoSanitizer.sanitize(attr);
	}

	@Override
	public ConfigurationAttribute deleteAttribute(ConfigurationAttribute attr) {
		if (attr == null) {
			throw new InvalidParameterException("attribute");
		}
		ao.delete(new RawEntity[] { attr });
		return AoSanitizer.sanitize(attr);
	}

	@Override
	public boolean checkAttributeName(Configuration config, String name) {
		final List<ConfigurationAttribute> list = new ArrayList<>();
		final String nameToCheck = name.trim().toLowerCase();
		// Duplicate check within one configuration, case-insensitive after trimming; config and
		// name must be non-null.
		ao.stream(ConfigurationAttribute.class, QueryHelper.select(ConfigurationAttribute.class)
				.where("NAME_LC = ? AND CONFIGURATION = ?", new Object[] { nameToCheck, config.getID() }),
				new EntityStreamCallback<ConfigurationAttribute, Integer>() {
					public void onRowRead(ConfigurationAttribute attr) {
						list.add(attr);
					}
				});
		return !list.isEmpty();
	}

	@Override
	public boolean checkAttributeName(Configuration config, String name, ConfigurationAttribute attr) {
		final List<ConfigurationAttribute> list = new ArrayList<>();
		final String nameToCheck = name.trim().toLowerCase();
		// The attribute being edited is excluded by ID so it does not clash with itself.
		ao.stream(ConfigurationAttribute.class, QueryHelper.select(ConfigurationAttribute.class)
				.where("NAME_LC = ? AND CONFIGURATION = ? AND ID != ?", new Object[] { nameToCheck, config.getID(), attr.getID() }),
				new EntityStreamCallback<ConfigurationAttribute, Integer>() {
					public void onRowRead(ConfigurationAttribute attr) {
						list.add(attr);
					}
				});
		return !list.isEmpty();
	}

	// #endregion

	// #region Values

	@Override
	public List<String> getValues(Project prj) {
		if (prj == null) {
			throw new InvalidParameterException("prj");
		}
		List<String> values = new ArrayList<>();
		// Joins attributes to their configurations to keep only those of the project, and skips
		// attributes whose value column is null.
		ConfigurationAttribute[] attributes = ao.find(ConfigurationAttribute.class, QueryHelper.select(ConfigurationAttribute.class)
				.alias(ConfigurationAttribute.class, "ca").alias(Configuration.class, "c").join(Configuration.class, "ca.CONFIGURATION = c.ID")
				.where("c.PROJECT = ? AND ca.ATTRIBUTE_VALUES IS NOT NULL", prj.getId()));
		for (ConfigurationAttribute attr : attributes) {
			if (attr.getAttributeValues() != null) {
				// Stored values such as "a,b,,a" split into "a", "b", "" and "a"; the blank entry
				// and the repeated "a" are dropped, giving [a, b] in order of first appearance.
				String[] vals = attr.getAttributeValues().split(",");
				for (String value : vals) {
					// Duplicates are compared untrimmed, so " a" and "a" are both kept, while
					// entries that are blank after trimming are skipped.
					if (!(value.trim().isEmpty() || values.contains(value))) {
						values.add(value);
					}
				}
			}
		}
		return values;
	}

	@Override
	public List<String> getValues(ConfigurationAttribute attr) {
		if (attr == null) {
			throw new InvalidParameterException("attribute");
		}
		List<String> values = new ArrayList<>();
		// Values are read from the stored row by ID, not from the passed entity's field, and blank
		// entries are kept here.
		ConfigurationAttribute[] attributes = ao.find(ConfigurationAttribute.class, QueryHelper.select(ConfigurationAttribute.class)
				.where("ID = ? AND ATTRIBUTE_VALUES IS NOT NULL", attr.getID()));
		for (ConfigurationAttribute storedAttr : attributes) {
			if (storedAttr.getAttributeValues() != null) {
				String[] vals = storedAttr.getAttributeValues().split(",");
				for (String value : vals) {
					if (!values.contains(value)) {
						values.add(value);
					}
				}
			}
		}
		return values;
	}

	@Override
	public boolean addValue(ConfigurationAttribute attr, String value) {
		if (attr == null) {
			throw new InvalidParameterException("attribute");
		}
		// The comma is refused because it separates values in the stored string; blank values are
		// refused too.
		if ((value == null) || (value.trim().length() == 0) || value.contains(",")) {
			throw new InvalidParameterException("value");
		}
		try {
			List<String> values = getValues(attr);
			// A value already present counts as success and causes no write.
			if (values.contains(value))
				return true;
			values.add(value);
			// Appends to the stored list, so stored "x,y" plus "z" is saved as "x,y,z".
			attr.setAttributeValues(StringUtils.join(values, ","));
			attr.save();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean deleteValue(ConfigurationAttribute attr, String value) {
		if (attr == null) {
			throw new InvalidParameterException("attribute");
		}
		if ((value == null) || (value.trim().length() == 0)) {
			throw new InvalidParameterException("value");
		}
		try {
			List<String> values = getValues(attr);
			// Removing a value that is not stored counts as success.
			if (!values.contains(value))
				return true;
			values.remove(value);
			// An emptied list is stored as null, so stored "x" minus "x" becomes null and the IS
			// NOT NULL queries above skip the attribute.
			attr.setAttributeValues(values.isEmpty() ? null : StringUtils.join(values, ","));
			attr.save();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public List<String> getAttributeValues(ConfigurationAttribute cattr) {
		// Reads the passed entity's field without a database query; cattr must not be null.
		if (cattr.getAttributeValues() == null) {
			return new ArrayList<String>();
		}
		// String.split drops trailing empty strings, so "a,b," gives [a, b]; the result is a new
		// list the caller may change.
		return new ArrayList<String>(Arrays.asList(cattr.getAttributeValues().split(",")));
	}

	// #endregion

}
