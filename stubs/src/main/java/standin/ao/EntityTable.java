// Stand-in for the host's Active Objects: the table of an entity interface, written from this project's calls.
package standin.ao;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The table of an entity interface: named by its @Table value or the interface name, with a column
 * per accessor. Names take the upper-case underscore form (RootId and getRootId give ROOT_ID,
 * tree_type gives TREE_TYPE); a getter named by @Accessor or @Mutator (either annotation, on either
 * method) uses that name, else the method name without its get, is or set prefix; an accessor of
 * another entity gives the column NAME_ID holding that entity's ID.
 */
final class EntityTable
{
    static final String ID = "ID";

    private final Class<?> type;
    private final String name;
    private final Map<String, EntityColumn> columns = new LinkedHashMap<>();
    private final Map<Method, EntityColumn> getters = new HashMap<>();
    private final Map<Method, EntityColumn> setters = new HashMap<>();

    EntityTable(Class<?> type)
    {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        this.name = toSqlName(table != null ? table.value() : type.getSimpleName());
        Method[] methods = type.getMethods();
        // Getters first, so that a column takes its Java type from its getter.
        for (Method method : methods)
        {
            if (method.getParameterCount() == 0)
            {
                addAccessor(method);
            }
        }
        for (Method method : methods)
        {
            if (method.getParameterCount() == 1)
            {
                addAccessor(method);
            }
        }
    }

    /**
     * The upper-case underscore form of a name: an underscore between a lower-case letter and the
     * upper-case letter that follows it, then upper case.
     */
    static String toSqlName(String name)
    {
        return name.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
    }

    static String quote(String identifier)
    {
        return '"' + identifier + '"';
    }

    Class<?> getType()
    {
        return type;
    }

    String getName()
    {
        return name;
    }

    Collection<EntityColumn> getColumns()
    {
        return columns.values();
    }

    EntityColumn getColumn(String columnName)
    {
        return columns.get(columnName.toUpperCase(Locale.ROOT));
    }

    EntityColumn getterColumn(Method method)
    {
        return getters.get(method);
    }

    EntityColumn setterColumn(Method method)
    {
        return setters.get(method);
    }

    private void addAccessor(Method method)
    {
        Class<?> declaringClass = method.getDeclaringClass();
        if (declaringClass == Object.class || declaringClass == RawEntity.class || declaringClass == Entity.class
                || Modifier.isStatic(method.getModifiers()) || method.isDefault())
        {
            return;
        }
        boolean getter = method.getParameterCount() == 0 && method.getReturnType() != void.class;
        boolean setter = method.getParameterCount() == 1 && method.getReturnType() == void.class;
        if (!getter && !setter)
        {
            return;
        }
        Class<?> javaType = getter ? method.getReturnType() : method.getParameterTypes()[0];
        String columnName = columnName(method, getter, RawEntity.class.isAssignableFrom(javaType));
        if (columnName == null)
        {
            return;
        }
        EntityColumn column = columns.computeIfAbsent(columnName, key -> new EntityColumn(key, javaType));
        StringLength stringLength = method.getAnnotation(StringLength.class);
        if (stringLength != null)
        {
            column.declareStringLength(stringLength.value());
        }
        if (method.isAnnotationPresent(Indexed.class))
        {
            column.setIndexed();
        }
        (getter ? getters : setters).put(method, column);
    }

    private static String columnName(Method method, boolean getter, boolean reference)
    {
        Accessor accessor = method.getAnnotation(Accessor.class);
        Mutator mutator = method.getAnnotation(Mutator.class);
        String declared = accessor != null ? accessor.value() : mutator != null ? mutator.value() : null;
        if (declared != null && !declared.isEmpty())
        {
            return toSqlName(declared);
        }
        String methodName = method.getName();
        String property = null;
        if (getter && methodName.startsWith("get") && methodName.length() > 3)
        {
            property = methodName.substring(3);
        }
        else if (getter && methodName.startsWith("is") && methodName.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class))
        {
            property = methodName.substring(2);
        }
        else if (!getter && methodName.startsWith("set") && methodName.length() > 3)
        {
            property = methodName.substring(3);
        }
        if (property == null)
        {
            return null;
        }
        return toSqlName(property) + (reference ? "_ID" : "");
    }
}
