// Stand-in for the host's web fragments (the plug-in's menu: sections, items, conditions and providers), written from this project's calls.
package standin.host;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.JdkLogChute;
import org.w3c.dom.Element;

import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.api.WebItem;
import com.atlassian.plugin.web.api.provider.WebItemProvider;

import standin.platform.WebFragmentContext;

/**
 * The plug-in's menu as its descriptor declares it: the web sections and web items with their
 * conditions (condition, conditions type="AND|OR", invert="true") and context providers, and the
 * web item providers. Rendering it for a user lists, section by section, the items that pass their
 * conditions and the providers' items, ordered by weight; labels are the i18n texts of the label
 * keys, and labels and links take the context provider's values ($name).
 */
public final class WebMenu
{
    private final List<Fragment> sections = new ArrayList<>();

    private final List<Fragment> items = new ArrayList<>();

    private final List<Fragment> providers = new ArrayList<>();

    private final VelocityEngine velocity = new VelocityEngine();

    /**
     * @param moduleFactory creates a module class (by name) with the plug-in's injection
     */
    public WebMenu(PluginDescriptor descriptor, Function<String, Object> moduleFactory)
    {
        velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, JdkLogChute.class.getName());
        velocity.init();
        for (Element section : descriptor.getModules("web-section"))
        {
            sections.add(new Fragment(section, moduleFactory));
        }
        for (Element item : descriptor.getModules("web-item"))
        {
            items.add(new Fragment(item, moduleFactory));
        }
        for (Element provider : descriptor.getModules("web-item-provider"))
        {
            providers.add(new Fragment(provider, moduleFactory));
        }
        sections.sort(Comparator.comparingInt(section -> section.weight));
    }

    /**
     * The menu's links for the user, by section name (a web section's "location/key", or the
     * host's location that an item names), in the order the page shows them.
     */
    public Map<String, List<WebItem>> itemsFor(ApplicationUser user, HttpServletRequest request, Project currentProject, I18nHelper i18nHelper)
    {
        Map<String, Object> context = WebFragmentContext.of(user, request, currentProject);
        Map<String, List<WebItem>> menu = new LinkedHashMap<>();
        for (Fragment item : items)
        {
            if (sectionOf(item.section) == null && item.passes(context))
            {
                menu.computeIfAbsent(item.section, name -> new ArrayList<>()).add(item.toWebItem(context, i18nHelper));
            }
        }
        for (Fragment section : sections)
        {
            if (!section.passes(context))
            {
                continue;
            }
            List<WebItem> links = new ArrayList<>();
            for (Fragment item : items)
            {
                if (sectionOf(item.section) == section && item.passes(context))
                {
                    links.add(item.toWebItem(context, i18nHelper));
                }
            }
            for (Fragment provider : providers)
            {
                Iterable<WebItem> provided = sectionOf(provider.section) == section ? ((WebItemProvider) provider.module).getItems(context) : null;
                if (provided != null)
                {
                    provided.forEach(links::add);
                }
            }
            menu.put(section.fullName(), links);
        }
        for (List<WebItem> links : menu.values())
        {
            links.sort(Comparator.comparingInt(WebItem::getWeight));
        }
        return menu;
    }

    /** The label of the web section of that name (its i18n text), or the name itself. */
    public String sectionLabel(String sectionName, ApplicationUser user, I18nHelper i18nHelper)
    {
        Fragment section = sectionOf(sectionName);
        return section == null || section.labelKey == null ? sectionName
                : section.evaluate(i18nHelper.getText(section.labelKey), WebFragmentContext.of(user, null, null));
    }

    private Fragment sectionOf(String sectionName)
    {
        for (Fragment section : sections)
        {
            if (section.fullName().equals(sectionName) || section.key.equals(sectionName))
            {
                return section;
            }
        }
        return null;
    }

    /** A condition tree of a fragment. */
    private interface Check
    {
        boolean passes(Map<String, Object> context);
    }

    private static Check check(Element element, Function<String, Object> moduleFactory)
    {
        boolean invert = Boolean.parseBoolean(element.getAttribute("invert"));
        Check check;
        if (element.getTagName().equals("conditions"))
        {
            List<Check> parts = new ArrayList<>();
            for (Element child : PluginDescriptor.children(element, "*"))
            {
                if (child.getTagName().equals("condition") || child.getTagName().equals("conditions"))
                {
                    parts.add(check(child, moduleFactory));
                }
            }
            boolean any = "OR".equalsIgnoreCase(element.getAttribute("type"));
            check = context -> any ? parts.stream().anyMatch(part -> part.passes(context)) : parts.stream().allMatch(part -> part.passes(context));
        }
        else
        {
            Condition condition = (Condition) moduleFactory.apply(element.getAttribute("class"));
            condition.init(PluginDescriptor.parameters(element));
            check = condition::shouldDisplay;
        }
        return invert ? context -> !check.passes(context) : check;
    }

    /** One web section, web item or web item provider of the descriptor. */
    private final class Fragment
    {
        private final String key;

        private final String location;

        private final String section;

        private final int weight;

        private final String labelKey;

        private final String link;

        private final String linkId;

        private final List<Check> checks = new ArrayList<>();

        private final AbstractJiraContextProvider contextProvider;

        private final Object module;

        private Fragment(Element element, Function<String, Object> moduleFactory)
        {
            key = element.getAttribute("key");
            location = element.getAttribute("location");
            section = element.getAttribute("section");
            weight = PluginDescriptor.number(element.getAttribute("weight"), 0);
            labelKey = PluginDescriptor.childAttribute(element, "label", "key");
            link = PluginDescriptor.text(element, "link");
            String id = PluginDescriptor.childAttribute(element, "link", "linkId");
            linkId = id == null ? key : id;
            for (Element child : PluginDescriptor.children(element, "*"))
            {
                if (child.getTagName().equals("condition") || child.getTagName().equals("conditions"))
                {
                    checks.add(check(child, moduleFactory));
                }
            }
            String providerClass = PluginDescriptor.childAttribute(element, "context-provider", "class");
            contextProvider = providerClass == null ? null : (AbstractJiraContextProvider) moduleFactory.apply(providerClass);
            if (contextProvider != null)
            {
                contextProvider.init(PluginDescriptor.parameters(PluginDescriptor.children(element, "context-provider").get(0)));
            }
            module = element.getTagName().equals("web-item-provider") ? moduleFactory.apply(element.getAttribute("class")) : null;
        }

        private String fullName()
        {
            return location.isEmpty() ? key : location + "/" + key;
        }

        private boolean passes(Map<String, Object> context)
        {
            return checks.stream().allMatch(check -> check.passes(context));
        }

        private WebItem toWebItem(Map<String, Object> context, I18nHelper i18nHelper)
        {
            Map<String, Object> values = contextProvider == null ? context : contextProvider.getContextMap(context);
            String label = labelKey == null ? key : evaluate(i18nHelper.getText(labelKey), values);
            String url = link == null ? "" : evaluate(link, values);
            return new MenuItem(key, label, linkId, weight, section, url);
        }

        private String evaluate(String template, Map<String, Object> values)
        {
            StringWriter text = new StringWriter();
            velocity.evaluate(new VelocityContext(new LinkedHashMap<>(values)), text, key, template);
            return text.toString();
        }
    }

    /** A web item of the descriptor, as the menu shows it for one user. */
    private static final class MenuItem implements WebItem
    {
        private final String key;

        private final String label;

        private final String id;

        private final int weight;

        private final String section;

        private final String url;

        private MenuItem(String key, String label, String id, int weight, String section, String url)
        {
            this.key = key;
            this.label = label;
            this.id = id;
            this.weight = weight;
            this.section = section;
            this.url = url;
        }

        /**
         * The complete key here is the module key alone, whereas the host's web items give the
         * plug-in key and the module key joined by a colon.
         */
        @Override
        public String getCompleteKey()
        {
            return key;
        }

        @Override
        public String getLabel()
        {
            return label;
        }

        /**
         * The title here repeats the label, whereas the host takes an item's title from its
         * tooltip element.
         */
        @Override
        public String getTitle()
        {
            return label;
        }

        /**
         * The style class is always empty in this stub, whereas the host reads it from the item's
         * styleClass element.
         */
        @Override
        public String getStyleClass()
        {
            return "";
        }

        @Override
        public String getId()
        {
            return id;
        }

        /**
         * The parameters are always empty in this stub, whereas the host's web item gives the
         * param elements that its descriptor declares.
         */
        @Override
        public Map<String, String> getParams()
        {
            return Map.of();
        }

        @Override
        public int getWeight()
        {
            return weight;
        }

        @Override
        public String getSection()
        {
            return section;
        }

        @Override
        public String getUrl()
        {
            return url;
        }

        @Override
        public String getAccessKey()
        {
            return "";
        }
    }
}
