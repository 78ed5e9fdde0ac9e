/*
 * Holds a Jira project's fields for output, together with a description passed in separately. The
 * only constructor reads self, id, key, name, avatar URLs and category from a ProjectJsonBean, so
 * an instance can't be built without one, and a null bean throws NullPointerException.
 */
package com.landetra.testmanagement.model.ao;

import com.atlassian.jira.issue.fields.rest.json.beans.ProjectCategoryJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.ProjectJsonBean;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class ProjectBeanData {
        @XmlElement
        private String self;
        @XmlElement
        private String id;
        @XmlElement
        private String key;
        @XmlElement
        private String name;
        @XmlElement
        private Map<String, String> avatarUrls;
        @XmlElement
        private ProjectCategoryJsonBean projectCategory;
        @XmlElement
        private String description;

    public ProjectBeanData(final ProjectJsonBean projectJsonBean, String description) {
        this.self = projectJsonBean.getSelf();
        this.id = projectJsonBean.getId();
        this.key = projectJsonBean.getKey();
        this.name = projectJsonBean.getName();
        this.avatarUrls = projectJsonBean.getAvatarUrls();
        this.projectCategory = projectJsonBean.getProjectCategory();
        this.description = description;
    }


}
