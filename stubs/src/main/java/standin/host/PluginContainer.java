// Stand-in for the host's component container and plug-in system: the host's components and the loaded plug-in's, joined, written from this project's calls.
package standin.host;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.Path;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.jql.function.JqlFunction;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.templaterenderer.TemplateRenderer;

import net.java.ao.RawEntity;
import standin.HostContainer;
import standin.ao.AoComponents;
import standin.ao.AoUpgrades;
import standin.ao.H2ActiveObjects;
import standin.core.CoreComponents;
import standin.core.CoreSettings;
import standin.core.HostStore;
import standin.fields.FieldsComponents;
import standin.platform.IssueTabPanelModule;
import standin.platform.LoadedPlugin;
import standin.platform.PlatformComponents;
import standin.search.JqlFunctions;
import standin.search.SearchComponents;

/**
 * The running host without its HTTP layer. Starting it loads the data file into the store, reads
 * the plug-in's descriptor from the classpath, creates the host's components and then the
 * plug-in's components by constructor injection (Spring's bean factory, which also runs
 * InitializingBean and DisposableBean; the plug-in's factory sees the host's), registers them in
 * {@link HostContainer}, creates the Active Objects tables and runs the upgrade tasks, registers
 * the query functions with the search, creates the issue tab panels and the menu's conditions and
 * providers, registers the plug-in's listeners and publishes the plug-in-enabled event. Tests use
 * it directly; the host's server puts its REST modules and servlets on top.
 */
public final class PluginContainer implements AutoCloseable
{
    private static final Logger LOG = Logger.getLogger(PluginContainer.class.getName());

    private final HostStore store;

    private final H2ActiveObjects activeObjects;

    private final ClassLoader classLoader;

    private final LoadedPlugin plugin;

    private final PluginDescriptor descriptor;

    private final DefaultListableBeanFactory hostFactory = beanFactory(null);

    private final DefaultListableBeanFactory pluginFactory = beanFactory(hostFactory);

    private final List<TabPanel> issueTabPanels = new ArrayList<>();

    private WebMenu menu;

    private PluginContainer(CoreSettings settings, H2ActiveObjects activeObjects)
    {
        this.store = settings.loadStore();
        this.activeObjects = activeObjects;
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        this.classLoader = contextLoader == null ? PluginContainer.class.getClassLoader() : contextLoader;
        this.plugin = LoadedPlugin.read(classLoader);
        this.descriptor = PluginDescriptor.read(classLoader);
        hostFactory.registerSingleton(CoreSettings.class.getName(), settings);
        hostFactory.registerSingleton(HostStore.class.getName(), store);
        hostFactory.registerSingleton(H2ActiveObjects.class.getName(), activeObjects);
        hostFactory.registerSingleton(LoadedPlugin.class.getName(), plugin);
    }

    /**
     * Starts the host's components and the plug-in's on the settings' data file, with the database.
     */
    public static PluginContainer start(CoreSettings settings, H2ActiveObjects activeObjects)
    {
        PluginContainer container = new PluginContainer(settings, activeObjects);
        container.startHost();
        container.startPlugin();
        return container;
    }

    private void startHost()
    {
        List<List<Class<?>>> areas = List.of(CoreComponents.IMPLEMENTATIONS, FieldsComponents.IMPLEMENTATIONS, SearchComponents.IMPLEMENTATIONS,
                PlatformComponents.IMPLEMENTATIONS, AoComponents.IMPLEMENTATIONS);
        for (List<Class<?>> implementations : areas)
        {
            for (Class<?> implementation : implementations)
            {
                if (!hostFactory.containsBean(implementation.getName()))
                {
                    RootBeanDefinition definition = new RootBeanDefinition(implementation);
                    definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
                    definition.setDestroyMethodName(AbstractBeanDefinition.INFER_METHOD);
                    hostFactory.registerBeanDefinition(implementation.getName(), definition);
                }
            }
        }
        HostContainer.clear();
        hostFactory.preInstantiateSingletons();
        Set<Class<?>> registered = new HashSet<>();
        for (String name : hostFactory.getSingletonNames())
        {
            Object component = hostFactory.getBean(name);
            offer(component.getClass(), component, registered);
            for (Class<?> type : ClassUtils.getAllInterfacesForClassAsSet(component.getClass()))
            {
                offer(type, component, registered);
            }
        }
        HostContainer.setPluginComponents(this::pluginComponents);
    }

    @SuppressWarnings("unchecked")
    private static <T> void offer(Class<T> type, Object component, Set<Class<?>> registered)
    {
        if (registered.add(type))
        {
            HostContainer.register(type, (T) component);
        }
    }

    @SuppressWarnings("unchecked")
    private void startPlugin()
    {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        List<String> upgradeTasks = new ArrayList<>();
        for (Element module : descriptor.getModules("ao"))
        {
            PluginDescriptor.texts(module, "entity").forEach(entity -> entities.add((Class<? extends RawEntity<?>>) loadClass(entity)));
            upgradeTasks.addAll(PluginDescriptor.texts(module, "upgradeTask"));
        }
        activeObjects.migrate(entities.toArray(new Class[0]));
        for (Element component : descriptor.getModules("component"))
        {
            RootBeanDefinition definition = new RootBeanDefinition(loadClass(component.getAttribute("class")));
            definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
            pluginFactory.registerBeanDefinition(component.getAttribute("key"), definition);
        }
        pluginFactory.preInstantiateSingletons();
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        upgradeTasks.forEach(task -> tasks.add((ActiveObjectsUpgradeTask) createModule(task)));
        AoUpgrades.run(activeObjects, tasks);
        for (Element function : descriptor.getModules("jql-function"))
        {
            JqlFunctions.register(PluginDescriptor.text(function, "fname"), (JqlFunction) createModule(function.getAttribute("class")));
        }
        TemplateRenderer templateRenderer = getComponent(TemplateRenderer.class);
        for (Element tabPanel : descriptor.getModules("issue-tabpanel"))
        {
            IssueTabPanelModule module = new IssueTabPanelModule(plugin.getModule(tabPanel.getAttribute("key")), templateRenderer,
                    createModule(tabPanel.getAttribute("class")));
            issueTabPanels.add(new TabPanel(module, PluginDescriptor.childAttribute(tabPanel, "label", "key"),
                    PluginDescriptor.number(PluginDescriptor.text(tabPanel, "order"), 0)));
        }
        issueTabPanels.sort(Comparator.comparingInt(tabPanel -> tabPanel.order));
        menu = new WebMenu(descriptor, this::createModule);
        EventPublisher eventPublisher = getComponent(EventPublisher.class);
        for (Object component : pluginComponents().values())
        {
            if (isListener(component.getClass()))
            {
                eventPublisher.register(component);
            }
        }
        eventPublisher.publish(new PluginEnabledEvent(plugin));
        LOG.info("Plug-in " + plugin.getKey() + " " + plugin.getPluginInformation().getVersion() + " enabled with "
                + pluginFactory.getSingletonCount() + " components.");
    }

    private static boolean isListener(Class<?> type)
    {
        for (Method method : type.getMethods())
        {
            if (method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class))
            {
                return true;
            }
        }
        return false;
    }

    private static DefaultListableBeanFactory beanFactory(DefaultListableBeanFactory parent)
    {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory(parent);
        AutowiredAnnotationBeanPostProcessor autowiring = new AutowiredAnnotationBeanPostProcessor();
        autowiring.setBeanFactory(factory);
        factory.addBeanPostProcessor(autowiring);
        return factory;
    }

    /** The plug-in's components that exist so far, by their class. */
    private Map<Class<?>, Object> pluginComponents()
    {
        Map<Class<?>, Object> components = new LinkedHashMap<>();
        for (String name : pluginFactory.getSingletonNames())
        {
            Object component = pluginFactory.getSingleton(name);
            if (component != null)
            {
                components.put(component.getClass(), component);
            }
        }
        return components;
    }

    /**
     * @throws PluginParseException when the class is not on the classpath
     */
    public Class<?> loadClass(String className)
    {
        try
        {
            return Class.forName(className.trim(), false, classLoader);
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            throw new PluginParseException("The descriptor names the class " + className + ", which cannot be loaded.", e);
        }
    }

    /**
     * A new object of a module's class (a servlet, resource, function, panel, condition ...),
     * created by constructor injection from the plug-in's and the host's components.
     */
    public Object createModule(String className)
    {
        return createModule(loadClass(className));
    }

    /** @see #createModule(String) */
    public <T> T createModule(Class<T> moduleClass)
    {
        return moduleClass.cast(pluginFactory.createBean(moduleClass, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
    }

    /** The concrete classes marked @Path in the package (and below): a REST module's resources. */
    public List<Class<?>> findResources(String packageName)
    {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.setResourceLoader(new DefaultResourceLoader(classLoader));
        List<Class<?>> resources = new ArrayList<>();
        scanner.findCandidateComponents(packageName).forEach(candidate -> resources.add(loadClass(candidate.getBeanClassName())));
        return resources;
    }

    /**
     * The host's or the plug-in's component of that type (when several serve it, the one that
     * {@link HostContainer} gives), or null.
     */
    public <T> T getComponent(Class<T> type)
    {
        try
        {
            return pluginFactory.getBean(type);
        }
        catch (NoSuchBeanDefinitionException e)
        {
            return HostContainer.get(type);
        }
    }

    /** The names of every component, the host's and the plug-in's. */
    public String[] getComponentNames()
    {
        return BeanFactoryUtils.beanNamesIncludingAncestors(pluginFactory);
    }

    /**
     * Signs the user of the data file in for the current thread, as the host's sign-in does for a
     * request: the authentication context's user becomes that user, or nobody when the name and
     * password do not match an active user.
     *
     * @return the signed-in user, or null
     */
    public ApplicationUser signIn(String name, String password)
    {
        ApplicationUser user = store.authenticate(name, password);
        getComponent(JiraAuthenticationContext.class).setLoggedInUser(user);
        return user;
    }

    /** Leaves the current thread anonymous. */
    public void signOut()
    {
        getComponent(JiraAuthenticationContext.class).clearLoggedInUser();
    }

    public HostStore getStore()
    {
        return store;
    }

    public LoadedPlugin getPlugin()
    {
        return plugin;
    }

    public PluginDescriptor getDescriptor()
    {
        return descriptor;
    }

    /** The issue tab panels, in their order. */
    public List<TabPanel> getIssueTabPanels()
    {
        return issueTabPanels;
    }

    public WebMenu getMenu()
    {
        return menu;
    }

    /** Destroys the plug-in's components and then the host's, and closes the database. */
    @Override
    public void close()
    {
        pluginFactory.destroySingletons();
        hostFactory.destroySingletons();
        activeObjects.close();
        HostContainer.clear();
    }

    /** An issue tab panel of the plug-in with its label key and order. */
    public static final class TabPanel
    {
        private final IssueTabPanelModule module;

        private final String labelKey;

        private final int order;

        private TabPanel(IssueTabPanelModule module, String labelKey, int order)
        {
            this.module = module;
            this.labelKey = labelKey;
            this.order = order;
        }

        public IssueTabPanelModule getModule()
        {
            return module;
        }

        public String getLabel(I18nHelper i18nHelper)
        {
            return labelKey == null ? module.getModule().getKey() : i18nHelper.getText(labelKey);
        }
    }
}
