/*
 * Persists coverage-view filters through Active Objects, as public filters scoped by project and
 * personal filters scoped by project and user key, and converts their column definitions between
 * request objects and stored JSON. convertColumnsToJSONArray turns column data into a JSON array
 * of flat string fields, which the add and update methods store as the filter JSON.
 * getCoverageViewData loads a filter by id and rebuilds the column data, resolving link types,
 * saved Jira filters, issue types and added fields through Jira managers. Name checks compare the
 * lower-cased NAME_LC column, so names are unique regardless of case. Entities handed back to
 * callers pass through AoSanitizer.sanitize.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import org.apache.commons.lang3.StringUtils;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkTypeJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.managers.SearchHandlerManager;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.rest.api.field.FieldBean;
import com.atlassian.jira.rest.v2.issue.UserBean;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.CoveragePersonalFilter;
import com.landetra.testmanagement.model.ao.CoveragePublicFilter;
import com.landetra.testmanagement.model.objects.CoverageViewColumnData;
import com.landetra.testmanagement.model.objects.CoverageViewColumnSourceData;
import com.landetra.testmanagement.model.objects.CoverageViewData;
import com.landetra.testmanagement.model.objects.CoverageViewIssueTypeData;
import com.landetra.testmanagement.model.objects.CoverageViewLinkTypeData;
import com.landetra.testmanagement.model.objects.JiraFilterBean;
import com.landetra.testmanagement.model.objects.JiraFilterPermissionBean;
import com.landetra.testmanagement.model.objects.LinkTypeDirectionData;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.QueryHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.RawEntity;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every Jira service is constructor-injected and all fields are final, so the class keeps no
 * mutable state and each method works only on its arguments and the database.
 */
public class CoverageFilterServiceImpl implements CoverageFilterService {
  //AO Persistence layer
  private final ActiveObjects ao;
  private final AvatarService avatarService;

  private final JqlQueryParser jqlQueryParser;
  private final SearchRequestService searchRequestService;
  private final FieldManager fieldManager;
  private final IssueTypeManager issueTypeManager;
  private final IssueLinkTypeManager issueLinkTypeManager;
  private final UrlHelper urlHelper;
  private final JiraBaseUrls jiraBaseUrls;
  private final SearchHandlerManager searchHandlerManager;

  // Logging
  private final LoggerHelper loggerHelper;

  /**
   * The logger is the one collaborator built here rather than injected, and it is bound to this
   * class for log output.
   */
  public CoverageFilterServiceImpl(ActiveObjects ao, AvatarService avatarService, JqlQueryParser jqlQueryParser,
                                   SearchRequestService searchRequestService, FieldManager fieldManager,
                                   IssueTypeManager issueTypeManager, IssueLinkTypeManager issueLinkTypeManager,
                                   UrlHelper urlHelper, JiraBaseUrls jiraBaseUrls,
                                   SearchHandlerManager searchHandlerManager) {
    this.ao = ao;
    this.avatarService = avatarService;
    this.jqlQueryParser = jqlQueryParser;
    this.searchRequestService = searchRequestService;
    this.fieldManager = fieldManager;
    this.issueTypeManager = issueTypeManager;
    this.issueLinkTypeManager = issueLinkTypeManager;
    this.urlHelper = urlHelper;
    this.jiraBaseUrls = jiraBaseUrls;
    this.searchHandlerManager = searchHandlerManager;
    this.loggerHelper = new LoggerHelper(CoverageFilterServiceImpl.class);
  }

  /**
   * Trims and rejects names that are empty after trimming: "  Smoke " becomes "Smoke", while "   "
   * throws InvalidParameterException. Callers check for null first, because trim on null would
   * throw NullPointerException instead.
   */
  private static String trimNameAndCheckEmptiness(String name) {
    name = name.trim();
    if (name.isEmpty()) {
      throw new InvalidParameterException("name");
    }

    return name;
  }

  /**
   * A null name or null JSON is rejected before any row is created, while addFields may be null
   * and is stored as given. The lower-cased copy written to NAME_LC is what
   * checkForPublicFilterName queries, so " Smoke " and "smoke" count as the same name.
   */
  @Override
  public CoveragePublicFilter addPublicFilter(String name, long projectId, String jsonObject, String addFields) throws InvalidParameterException {
    if (name == null) {
      throw new InvalidParameterException("name");
    }
    if (jsonObject == null) {
      throw new InvalidParameterException("jsonObject");
    }

    CoveragePublicFilter publicFilter = ao.create(CoveragePublicFilter.class);
    name = trimNameAndCheckEmptiness(name);
    publicFilter.setName(name);
    publicFilter.setNameLC(name.trim().toLowerCase());
    publicFilter.setProjectId(projectId);
    publicFilter.setFilterJsonObject(jsonObject);
    publicFilter.setAddedFields(addFields);
    publicFilter.save();

    return AoSanitizer.sanitize(publicFilter);
  }


  /**
   * Works like addPublicFilter, but also stores the owner's user key, so later lookups, renames
   * and deletes only match rows owned by that key.
   */
  @Override
  public CoveragePersonalFilter addPersonalFilter(String name, long projectId, String userKey, String jsonObject, String addFields) {
    if (name == null) {
      throw new InvalidParameterException("name");
    }
    if (jsonObject == null) {
      throw new InvalidParameterException("jsonObject");
    }

    CoveragePersonalFilter personalFilter = ao.create(CoveragePersonalFilter.class);
    name = trimNameAndCheckEmptiness(name);
    personalFilter.setName(name);
    personalFilter.setNameLC(name.trim().toLowerCase());
    personalFilter.setUserKey(userKey);
    personalFilter.setProjectId(projectId);
    personalFilter.setFilterJsonObject(jsonObject);
    personalFilter.setAddedFields(addFields);
    personalFilter.save();

    return AoSanitizer.sanitize(personalFilter);
  }

  /**
   * Replaces the column JSON and added fields but keeps the name. An unknown id leaves the
   * database untouched, and the lookup's null is passed to the sanitizer.
   */
  @Override
  public CoveragePublicFilter updatePublicFilter(long id, String jsonObject, String addFields) {
    if (jsonObject == null) {
      throw new InvalidParameterException("jsonObject");
    }

    CoveragePublicFilter publicFilter = getPublicFilter(id);
    if (publicFilter != null) {
      publicFilter.setFilterJsonObject(jsonObject);
      publicFilter.setAddedFields(addFields);
      publicFilter.save();
    }

    return AoSanitizer.sanitize(publicFilter);
  }

  /**
   * The lookup matches both id and user key, so a filter owned by another user is treated as not
   * found and nothing is saved.
   */
  @Override
  public CoveragePersonalFilter updatePersonalFilter(long id, String userKey, String jsonObject, String addFields) {
    if (jsonObject == null) {
      throw new InvalidParameterException("jsonObject");
    }

    CoveragePersonalFilter personalFilter = getPersonalFilter(id, userKey);
    if (personalFilter != null) {
      personalFilter.setFilterJsonObject(jsonObject);
      personalFilter.setAddedFields(addFields);
      personalFilter.save();
    }

    return AoSanitizer.sanitize(personalFilter);
  }

  /**
   * The name is trimmed and validated only after the filter is found, so a blank name for an
   * unknown id returns without throwing.
   */
  @Override
  public CoveragePublicFilter renamePublicFilter(long id, String name) {
    if (name == null) {
      throw new InvalidParameterException("name");
    }

    CoveragePublicFilter publicFilter = getPublicFilter(id);
    if (publicFilter != null) {
      name = trimNameAndCheckEmptiness(name);
      publicFilter.setName(name);
      publicFilter.setNameLC(name.trim().toLowerCase());
      publicFilter.save();
    }

    return AoSanitizer.sanitize(publicFilter);
  }

  @Override
  public CoveragePersonalFilter renamePersonalFilter(long id, String name, String userKey) {
    if (name == null) {
      throw new InvalidParameterException("name");
    }

    CoveragePersonalFilter personalFilter = getPersonalFilter(id, userKey);
    if (personalFilter != null) {
      name = trimNameAndCheckEmptiness(name);
      personalFilter.setName(name);
      personalFilter.setNameLC(name.trim().toLowerCase());
      // The lookup already matched this key, so writing it again leaves the owner unchanged.
      personalFilter.setUserKey(userKey);
      personalFilter.save();
    }

    return AoSanitizer.sanitize(personalFilter);
  }

  /**
   * Deleting an unknown id does nothing and raises no error.
   */
  @Override
  public void deletePublicFilter(long id) {
    CoveragePublicFilter publicFilter = getPublicFilter(id);
    if (publicFilter != null) {
      ao.delete(publicFilter);
    }
  }

  /**
   * The user key must match as well, so this method cannot delete another user's personal filter.
   */
  @Override
  public void deletePersonalFilter(long id, String userKey) {
    CoveragePersonalFilter personalFilter = getPersonalFilter(id, userKey);
    if (personalFilter != null) {
      ao.delete(personalFilter);
    }
  }

  /**
   * Returns the first row with this ID, or null when none exists. ID is the entity's primary key,
   * so at most one row can match.
   */
  @Override
  public CoveragePublicFilter getPublicFilter(long id) {
    List<CoveragePublicFilter> list = Lists.newArrayList(
            ao.find(CoveragePublicFilter.class, QueryHelper.select(CoveragePublicFilter.class)
                    .where("ID = ? ", id)));

    if (!list.isEmpty()) {
      return AoSanitizer.sanitize(list.get(0));
    } else {
      return null;
    }
  }

  /**
   * Filters on both ID and USER_KEY, which is how each personal-filter update, rename and delete
   * in this class is limited to the owner.
   */
  @Override
  public CoveragePersonalFilter getPersonalFilter(long id, String userKey) {
    List<CoveragePersonalFilter> list = Lists.newArrayList(
            ao.find(CoveragePersonalFilter.class, QueryHelper.select(CoveragePersonalFilter.class)
                    .where("ID = ? AND USER_KEY = ? ", id, userKey)));

    if (!list.isEmpty()) {
      return AoSanitizer.sanitize(list.get(0));
    } else {
      return null;
    }
  }


  /**
   * Streams matching rows into the list through the callback, so a project with no filters yields
   * an empty list.
   */
  @Override
  public List<CoveragePublicFilter> getAllPublicFilters(long projectId) {
    final List<CoveragePublicFilter> list = new ArrayList<>();
    ao.stream(CoveragePublicFilter.class, QueryHelper.select(CoveragePublicFilter.class)
            .where("PROJECT_ID = ?", projectId), new EntityStreamCallback<CoveragePublicFilter, Integer>() {
      @Override
      public void onRowRead(CoveragePublicFilter publicFilter) {
        list.add(publicFilter);
      }
    });
    return AoSanitizer.sanitize(list);
  }


  /**
   * Returns only the given user's personal filters in the project, never those of other users.
   */
  @Override
  public List<CoveragePersonalFilter> getAllPersonalFilters(String userKey, long projectId) {
    final List<CoveragePersonalFilter> list = new ArrayList<>();
    ao.stream(CoveragePersonalFilter.class, QueryHelper.select(CoveragePersonalFilter.class)
            .where("PROJECT_ID = ? AND USER_KEY = ?", projectId, userKey), new EntityStreamCallback<CoveragePersonalFilter, Integer>() {
      @Override
      public void onRowRead(CoveragePersonalFilter personalFilter) {
        list.add(personalFilter);
      }
    });
    return AoSanitizer.sanitize(list);
  }

  /**
   * Reports whether a public filter in the project already has this name, ignoring case and
   * surrounding whitespace, by lower-casing the argument to match the stored NAME_LC. A null name
   * throws NullPointerException at trim.
   */
  @Override
  public Boolean checkForPublicFilterName(String name, Long projectId) {
    final List<CoveragePublicFilter> list = new ArrayList<>();
    name = name.trim().toLowerCase();
    ao.stream(CoveragePublicFilter.class, QueryHelper.select(CoveragePublicFilter.class)
            .where("NAME_LC = ? AND PROJECT_ID = ?", name, projectId), new EntityStreamCallback<CoveragePublicFilter, Integer>() {
      @Override
      public void onRowRead(CoveragePublicFilter publicFilter) {
        list.add(publicFilter);
      }
    });
    return !list.isEmpty();
  }

  /**
   * Runs the same check scoped to one user's personal filters, so two users may each own a filter
   * with the same name.
   */
  @Override
  public Boolean checkForPersonalFilterName(String userKey, String name, Long projectId) {
    final List<CoveragePersonalFilter> list = new ArrayList<>();
    name = name.trim().toLowerCase();
    ao.stream(CoveragePersonalFilter.class, QueryHelper.select(CoveragePersonalFilter.class)
            .where("NAME_LC = ? AND USER_KEY = ? AND PROJECT_ID = ?", name, userKey, projectId), new EntityStreamCallback<CoveragePersonalFilter, Integer>() {
      @Override
      public void onRowRead(CoveragePersonalFilter personalFilter) {
        list.add(personalFilter);
      }
    });
    return !list.isEmpty();
  }

  /**
   * Overload for renames: it excludes the filter's own ID, so renaming a filter to its current
   * name, or to a case variant of it, does not count as a clash.
   */
  @Override
  public Boolean checkForPublicFilterName(long id, String name, Long projectId) {
    final List<CoveragePublicFilter> list = new ArrayList<>();
    name = name.trim().toLowerCase();
    ao.stream(CoveragePublicFilter.class, QueryHelper.select(CoveragePublicFilter.class)
            .where("ID != ? AND NAME_LC = ? AND PROJECT_ID = ?", id, name, projectId), new EntityStreamCallback<CoveragePublicFilter, Integer>() {
      @Override
      public void onRowRead(CoveragePublicFilter publicFilter) {
        list.add(publicFilter);
      }
    });
    return !list.isEmpty();
  }

  /**
   * Rename variant of the personal-name check, which also excludes the filter's own ID.
   */
  @Override
  public Boolean checkForPersonalFilterName(long id, String userKey, String name, Long projectId) {
    final List<CoveragePersonalFilter> list = new ArrayList<>();
    name = name.trim().toLowerCase();
    ao.stream(CoveragePersonalFilter.class, QueryHelper.select(CoveragePersonalFilter.class)
            .where("ID != ? AND NAME_LC = ? AND USER_KEY = ? AND PROJECT_ID = ?", id, name, userKey, projectId), new EntityStreamCallback<CoveragePersonalFilter, Integer>() {
      @Override
      public void onRowRead(CoveragePersonalFilter personalFilter) {
        list.add(personalFilter);
      }
    });
    return !list.isEmpty();
  }

  /**
   * Encodes each column as a flat JSON object of strings that getCoverageViewData later decodes.
   * Source fields are checked in the order JQL, then saved filter, then issue types, and only the
   * first one present is written. An unknown link direction or any JSONException makes the whole
   * result null, while unparseable JQL or a saved filter the user cannot get throws BadData.
   */
  @Override
  public JSONArray convertColumnsToJSONArray(List<CoverageViewColumnData> coverageViewColumnData, ApplicationUser applicationUser) throws ServletHelper.BadData {
    JSONArray returnArray = new JSONArray();
    for (CoverageViewColumnData data : coverageViewColumnData) {
      JSONObject obj = new JSONObject();
      try {
        if (StringUtils.isBlank(data.label) && !validateSourceCount(data.source)) throw new ServletHelper.BadData();
        obj.put("label", data.label);
        obj.put("showExecutions", data.source.showExecutions);
        // When executions are not shown, the count is stored as 1: showExecutions false with
        // executions 5 stores 1.
        long executionCount = data.source.showExecutions ? data.source.executions : NumberUtils.LONG_ONE;
        obj.put("executionCount", executionCount);
        // Every key is written, even as an empty string, because getCoverageViewData reads each
        // one with getString or get. Both throw JSONException when a key is missing, which turns
        // the whole view into null.
        obj.put("currentIssueTypes", "");
        obj.put("jiraFilterId", "");
        obj.put("directions", "");
        obj.put("linkTypes", "");
        // A null linkTypes leaves the empty string in place, and getCoverageViewData reads that
        // back as use-all-link-types.
        if (data.source.linkTypes != null) {
          if (data.source.linkTypes.useAllLinkTypes) {
            // "-1" marks all link types, and the reader treats it the same as an empty value.
            obj.put("linkTypes", "-1");
          } else {
            // Link ids and directions go into two parallel comma-joined lists of equal length,
            // which the reader requires. For example, type 10 inward and type 11 both give
            // linkTypes "10,11,11" and directions "in,in,out". On reading, 11 appears twice and so
            // becomes both again.
            List<String> linkTypes = new ArrayList<>();
            List<String> directions = new ArrayList<>();
            for (int i = 0; i < data.source.linkTypes.types.size(); i++) {
              IssueLinkTypeJsonBean link = data.source.linkTypes.types.get(i).link;
              // A link type whose inward and outward descriptions are equal has no distinct
              // direction, so it is stored once as "in-out" whatever direction was chosen.
              if (link.inward().equals(link.outward())) {
                linkTypes.add(link.id());
                directions.add("in-out");
                continue;
              }
              switch (data.source.linkTypes.types.get(i).direction) {
                case "inward":
                  linkTypes.add(link.id());
                  directions.add("in");
                  break;
                case "outward":
                  linkTypes.add(link.id());
                  directions.add("out");
                  break;
                // Both is encoded as two entries with the same id, and the reader recognises it by
                // the repeated id rather than by the direction values.
                case "both":
                  linkTypes.add(link.id());
                  directions.add("in");
                  linkTypes.add(link.id());
                  directions.add("out");
                  break;
                // Any other direction string aborts the whole conversion with null, not just this
                // column.
                default:
                  return null;
              }
            }
            obj.put("linkTypes", String.join(",", linkTypes));
            obj.put("directions", String.join(",", directions));
          }
        }
        obj.put("jiraJql", "");
        if (StringUtils.isNotBlank(data.source.jql)) {
          try {
            // Parsing only validates the JQL; the original text, not the parsed query, is what
            // gets stored.
            jqlQueryParser.parseQuery(data.source.jql);
            obj.put("jiraJql", data.source.jql);
          } catch(JqlParseException jqlParseException) {
            loggerHelper.error(jqlParseException);
            throw new ServletHelper.BadData();
          }
        } else if (data.source.filter != null) {
          // The filter is fetched with the requesting user's context, so a filter that user may
          // not see fills the error collection and the column is rejected.
          JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(applicationUser);
          SearchRequest searchRequest = searchRequestService.getFilter(jiraServiceContext, Long.valueOf(data.source.filter.getId()));
          if (jiraServiceContext.getErrorCollection().hasAnyErrors()) throw new ServletHelper.BadData();
          // The stored id comes from the looked-up search request and is a Long rather than a
          // string, which is why the reader uses get().toString() for this key.
          obj.put("jiraFilterId", searchRequest.getId());
        } else if (data.source.issueTypes != null) {
          // All issue types are encoded as "0"; otherwise the ids are comma-joined, for example
          // "10001,10002".
          String issueTypes = data.source.issueTypes.useAllIssueTypes ? NumberUtils.INTEGER_ZERO.toString(): data.source.issueTypes.types.stream()
                  .map(IssueTypeJsonBean::getId)
                  .collect(Collectors.joining(","));
          obj.put("currentIssueTypes", issueTypes);
        }
        returnArray.put(obj);
      } catch(JSONException jsonException) {
        loggerHelper.error(jsonException);
        return null;
      }
    }
    return returnArray;
  }

  /**
   * Returns false as soon as any field has a null id or an id unknown to FieldManager, and an
   * empty list counts as valid.
   */
  @Override
  public boolean validateFields(List<FieldBean> fieldBeans) {
    for (FieldBean fieldBean: fieldBeans) {
      if (fieldBean.getId() == null || fieldManager.getField(fieldBean.getId()) == null) return false;
    }
    return true;
  }

  /**
   * Loads the filter by id, matching personal filters on the user's key as well, then parses its
   * stored column JSON, rebuilds each column and resolves the added field names. It returns null
   * rather than a partial view when the filter is missing, the JSON is malformed or lacks a key,
   * the link-type and direction counts differ, a saved filter cannot be fetched, or an issue type
   * id is unknown.
   */
  @Override
  public CoverageViewData getCoverageViewData(long id, boolean isPublic, ApplicationUser applicationUser) {
    CoverageViewData coverageViewData = new CoverageViewData();
    coverageViewData.columns = new ArrayList<>();
    coverageViewData.fields = new ArrayList<>();
    JSONArray columns;
    String addedFields;
    if (isPublic) {
      CoveragePublicFilter coveragePublicFilter = getPublicFilter(id);
      if (coveragePublicFilter == null) {
        return null;
      } else {
        coverageViewData.name = coveragePublicFilter.getName();
        coverageViewData.id = coveragePublicFilter.getID();
        coverageViewData.isPublic = true;
        try {
          columns = new JSONArray(coveragePublicFilter.getFilterJsonObject());
        } catch (JSONException jsonException) {
          loggerHelper.error(jsonException);
          return null;
        }
        addedFields = coveragePublicFilter.getAddedFields();
      }
    } else {
      // applicationUser must be non-null here, because its key scopes the lookup.
      CoveragePersonalFilter coveragePersonalFilter = getPersonalFilter(id, applicationUser.getKey());
      if (coveragePersonalFilter == null) {
        return null;
      } else {
        coverageViewData.name =  coveragePersonalFilter.getName();
        coverageViewData.id = coveragePersonalFilter.getID();
        coverageViewData.isPublic = false;
        try {
          columns = new JSONArray(coveragePersonalFilter.getFilterJsonObject());
        } catch (JSONException jsonException) {
          loggerHelper.error(jsonException);
          return null;
        }
        addedFields = coveragePersonalFilter.getAddedFields();
      }
    }
    try {
      for (int idx = 0; idx < columns.length(); idx++) {
        JSONObject jsonObject = columns.getJSONObject(idx);
        CoverageViewColumnData data = new CoverageViewColumnData();
        data.source = new CoverageViewColumnSourceData();
        // linkTypes is always created on read, even when all link types are used, unlike the write
        // side where it may be null.
        data.source.linkTypes = new CoverageViewLinkTypeData();
        data.source.linkTypes.types = new ArrayList<>();
        // Positions are 1-based in stored order, matching generatePositions.
        data.position = idx + 1;
        if (StringUtils.isBlank(jsonObject.getString("linkTypes")) || jsonObject.getString("linkTypes").equals("-1")) {
          data.source.linkTypes.useAllLinkTypes = true;
        } else {
          data.source.linkTypes.useAllLinkTypes = false;
          List<String> linkTypes = Arrays.asList(jsonObject.getString("linkTypes").split(","));
          List<String> directions = Arrays.asList(jsonObject.getString("directions").split(","));
          List<String> addedLinkTypes = new ArrayList<>();
          // Ids and directions must pair up one to one, as the writer produces them; unequal
          // counts make the whole view null.
          if (linkTypes.size() != directions.size()) return null;
          for (int linkTypeIdx = 0; linkTypeIdx < linkTypes.size(); linkTypeIdx++) {
            String currentLinkType = linkTypes.get(linkTypeIdx);
            String currentDirection = directions.get(linkTypeIdx);
            // A repeated id is added only once, using its first occurrence.
            if (!addedLinkTypes.contains(currentLinkType)) {
              IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(Long.valueOf(currentLinkType));
              IssueLinkTypeJsonBean issueLinkTypeJsonBean = IssueLinkTypeJsonBean.create(issueLinkType, new URI(urlHelper.createUrlForIssueType(currentLinkType)));
              LinkTypeDirectionData linkTypeDirectionData = new LinkTypeDirectionData();
              linkTypeDirectionData.link = issueLinkTypeJsonBean;
              // An id stored twice was written as both directions, so the per-entry direction is
              // ignored. An unknown direction string leaves direction unset.
              if (Collections.frequency(linkTypes, currentLinkType) > NumberUtils.INTEGER_ONE) {
                linkTypeDirectionData.direction = "both";
              } else {
                switch (currentDirection) {
                  case "in":
                    linkTypeDirectionData.direction = "inward";
                    break;
                  case "out":
                    linkTypeDirectionData.direction = "outward";
                    break;
                  case "in-out":
                    linkTypeDirectionData.direction = "both";
                    break;
                  default:
                    break;
                }
              }
              data.source.linkTypes.types.add(linkTypeDirectionData);
              addedLinkTypes.add(currentLinkType);
            }
          }
        }
        // executionCount may be stored as a number, so it is read through get().toString() and
        // then parsed.
        data.source.executions = Long.parseLong(jsonObject.get("executionCount").toString());
        data.source.showExecutions = jsonObject.getBoolean("showExecutions");
        data.label = jsonObject.getString("label");
        data.source.jql = StringUtils.isBlank(jsonObject.getString("jiraJql")) ? null : jsonObject.getString("jiraJql");
        // An empty jiraFilterId means the column has no saved filter. Otherwise the filter is
        // fetched again for the current user and expanded into a full bean with owner details.
        if (StringUtils.isNotBlank(jsonObject.get("jiraFilterId").toString())) {
          JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(applicationUser);
          SearchRequest searchRequest = searchRequestService.getFilter(jiraServiceContext, Long.parseLong(jsonObject.get("jiraFilterId").toString()));
          if (searchRequest == null) return null;
          List<JiraFilterPermissionBean> jiraFilterPermissionBeans = new ArrayList<>();
          // Avatar URLs for the filter owner are built for four sizes, keyed by their pixel
          // dimensions.
          Map<String, URI> avatarUrls = ImmutableMap.of(
                  "48x48", avatarService.getAvatarURL(applicationUser, searchRequest.getOwner(), Avatar.Size.LARGE),
                  "24x24", avatarService.getAvatarURL(applicationUser, searchRequest.getOwner(), Avatar.Size.NORMAL),
                  "16x16", avatarService.getAvatarURL(applicationUser, searchRequest.getOwner(), Avatar.Size.SMALL),
                  "32x32", avatarService.getAvatarURL(applicationUser, searchRequest.getOwner(), Avatar.Size.MEDIUM));
          data.source.filter = new JiraFilterBean(
                  URI.create(urlHelper.createUrlForFilter(searchRequest)),
                  String.valueOf(searchRequest.getId()),
                  searchRequest.getName(),
                  searchRequest.getDescription(),
                  new UserBean(
                          new URI(urlHelper.createUrlFor(searchRequest.getOwner())),
                          searchRequest.getOwner().getKey(),
                          searchRequest.getOwner().getName(),
                          searchRequest.getOwner().getDisplayName(),
                          searchRequest.getOwner().isActive(),
                          avatarUrls),
                  searchRequest.getQuery().getQueryString(),
                  URI.create(urlHelper.createViewUrlForFilter(searchRequest)),
                  URI.create(urlHelper.createSearchUrlForFilter(searchRequest)),
                  searchRequest.getFavouriteCount() > 0,
                  jiraFilterPermissionBeans,
                  null);
        } else {
          data.source.filter = null;
        }
        // Tokens are resolved one by one. The all-types marker "0" applies only when no issue type
        // has that id, and it then stops reading further tokens, while any other unknown id makes
        // the whole view null.
        if (StringUtils.isNotBlank(jsonObject.getString("currentIssueTypes"))) {
          data.source.issueTypes = new CoverageViewIssueTypeData();
          data.source.issueTypes.types = new ArrayList<>();
          StringTokenizer stringTokenizer = new StringTokenizer(jsonObject.getString("currentIssueTypes"), ",");
          while(stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            IssueType issueType = issueTypeManager.getIssueType(token);
            if (issueType == null) {
              if (NumberUtils.INTEGER_ZERO.toString().equals(token)) {
                data.source.issueTypes.useAllIssueTypes = true;
                break;
              }
              return null;
            }
            data.source.issueTypes.types.add(IssueTypeJsonBean.shortBean(issueType, jiraBaseUrls));
          }
        } else {
          data.source.issueTypes = null;
        }
        coverageViewData.columns.add(data);
      }
    } catch(JSONException | UnsupportedEncodingException | URISyntaxException exception) {
      loggerHelper.error(exception);
      return null;
    }
    // When no fields were added, the view keeps the empty list created at the start.
    if (StringUtils.isNotBlank(addedFields)) {
      try {
        coverageViewData.fields = convertJsonToFieldBeans(applicationUser, addedFields);
      } catch(JSONException | FieldException e) {
        loggerHelper.error(e);
        return null;
      }
    }
    return coverageViewData;
  }

  /**
   * Renumbers columns 1, 2, 3 and so on in list order, overwriting any positions they carried;
   * three columns get 1, 2 and 3.
   */
  @Override
  public void generatePositions(List<CoverageViewColumnData> coverageViewColumnData) {
    long position = NumberUtils.LONG_ONE;
    for (CoverageViewColumnData column: coverageViewColumnData) {
      column.position = position++;
    }
  }

  /**
   * Added fields are stored as a JSON array of field names, and each is matched against the
   * display names of navigable fields available to the user. The first match wins, and names with
   * no match are logged at debug level and dropped. Null, blank or empty-array input gives an
   * empty, unmodifiable list.
   */
  private List<FieldBean> convertJsonToFieldBeans(ApplicationUser user, String fieldsStr) throws JSONException, FieldException {
    if (null == fieldsStr || fieldsStr.trim().isEmpty()) {
      return Collections.emptyList();
    }

    JSONArray jsonFields = new JSONArray(fieldsStr.trim());

    if (0 == jsonFields.length()) {
      return Collections.emptyList();
    }

    // Fetched once and reused for every name in the array.
    Set<NavigableField> fields = fieldManager.getAvailableNavigableFields(user);
    List<FieldBean> fieldBeans = new ArrayList<>();

    for (int i = 0; i < jsonFields.length(); i++) {
      final String fieldName = jsonFields.getString(i);
      Optional<NavigableField> optional = fields.stream()
              .filter(navigableField -> navigableField.getName().equals(fieldName))
              .findFirst();

      if (optional.isPresent()) {
        Field current = optional.get();
        fieldBeans.add(FieldBean.shortBean(current, fieldManager, searchHandlerManager));

      } else {
        loggerHelper.debug("Field `" + fieldName + "` is not present in navigable fields.");
      }
    }

    return fieldBeans;
  }

  /**
   * True only when exactly one of link types, saved filter and JQL is set. For example, link types
   * plus JQL gives false, and so does having none of the three.
   */
  private boolean validateSourceCount(CoverageViewColumnSourceData data) {
    final boolean linkType = data.linkTypes != null;
    final boolean filter = data.filter != null;
    final boolean jql = data.jql != null;
    return ((linkType && !filter && !jql) || (!linkType && filter && !jql) || (!linkType && !filter && jql));
  }
}
