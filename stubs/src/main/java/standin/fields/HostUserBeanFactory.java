// Stand-in for the host's user bean factory, written from this project's calls.
package standin.fields;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.UserJsonBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraUrlCodec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds user beans from the stored users, with self links and avatar URLs under the base URL.
 */
public class HostUserBeanFactory implements UserBeanFactory
{
    private final JiraBaseUrls jiraBaseUrls;

    private final AvatarService avatarService;

    public HostUserBeanFactory(JiraBaseUrls jiraBaseUrls, AvatarService avatarService)
    {
        this.jiraBaseUrls = jiraBaseUrls;
        this.avatarService = avatarService;
    }

    @Override
    public UserJsonBean createBean(ApplicationUser user, ApplicationUser loggedInUser)
    {
        if (user == null)
        {
            return null;
        }
        UserJsonBean bean = new UserJsonBean();
        bean.setSelf(jiraBaseUrls.restApi2BaseUrl() + "user?username=" + JiraUrlCodec.encode(user.getName()));
        bean.setKey(user.getKey());
        bean.setName(user.getName());
        // The stored e-mail address always goes into the bean as it is. The host instead masks or
        // hides it according to its e-mail visibility setting and the signed-in user.
        bean.setEmailAddress(user.getEmailAddress());
        Map<String, String> avatarUrls = new LinkedHashMap<>();
        for (Avatar.Size size : Avatar.Size.values())
        {
            avatarUrls.put(size.getPixels() + "x" + size.getPixels(),
                    avatarService.getAvatarAbsoluteURL(loggedInUser, user, size).toString());
        }
        bean.setAvatarUrls(avatarUrls);
        bean.setDisplayName(user.getDisplayName());
        bean.setActive(user.isActive());
        return bean;
    }
}
