// Stand-in for the host's Active Objects: the proxy behind each entity, written from this project's calls.
package standin.ao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.java.ao.RawEntity;

/**
 * Holds one row's values for an entity proxy. Getters read them (a column that the query did not
 * select loads from the row when the entity has an ID), setters change them and save writes the
 * changed ones. Two entities are equal when they have the same type and ID.
 */
final class EntityHandler implements InvocationHandler
{
    private final H2ActiveObjects activeObjects;
    private final EntityTable table;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private Integer id;
    private volatile boolean complete;

    EntityHandler(H2ActiveObjects activeObjects, EntityTable table)
    {
        this.activeObjects = activeObjects;
        this.table = table;
    }

    static EntityHandler of(Object entity)
    {
        if (entity != null && Proxy.isProxyClass(entity.getClass()))
        {
            InvocationHandler handler = Proxy.getInvocationHandler(entity);
            if (handler instanceof EntityHandler)
            {
                return (EntityHandler) handler;
            }
        }
        throw new IllegalArgumentException("Not an entity of this store: " + entity);
    }

    EntityTable getTable()
    {
        return table;
    }

    Integer getId()
    {
        return id;
    }

    void setId(Integer id)
    {
        this.id = id;
    }

    synchronized void putLoaded(String column, Object value)
    {
        if (!changed.contains(column))
        {
            values.put(column, value);
        }
    }

    void setComplete()
    {
        complete = true;
    }

    /**
     * @return the changed columns with their values, in the order first changed
     */
    synchronized Map<String, Object> getChanges()
    {
        Map<String, Object> changes = new LinkedHashMap<>();
        for (String column : changed)
        {
            changes.put(column, values.get(column));
        }
        return changes;
    }

    synchronized void clearChanges()
    {
        changed.clear();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    {
        String name = method.getName();
        int parameterCount = method.getParameterCount();
        if (name.equals("equals") && parameterCount == 1 && method.getParameterTypes()[0] == Object.class)
        {
            return isSameEntity(proxy, args[0]);
        }
        if (name.equals("hashCode") && parameterCount == 0)
        {
            return id == null ? System.identityHashCode(proxy) : table.getType().hashCode() * 31 + id;
        }
        if (name.equals("toString") && parameterCount == 0)
        {
            return table.getType().getSimpleName() + "{" + EntityTable.ID + "=" + id + "}";
        }
        if (name.equals("getID") && parameterCount == 0)
        {
            return id == null ? 0 : id;
        }
        if (name.equals("save") && parameterCount == 0)
        {
            activeObjects.save(this);
            return null;
        }
        EntityColumn column = table.getterColumn(method);
        if (column != null)
        {
            return read(column);
        }
        column = table.setterColumn(method);
        if (column != null)
        {
            write(column, args[0]);
            return null;
        }
        // Active Objects also answers relation methods such as those annotated @OneToMany; this
        // stub answers only equals, hashCode, toString, getID, save and plain column getters and
        // setters.
        throw new UnsupportedOperationException(table.getType().getName() + "." + name + " is not an accessor");
    }

    private Object read(EntityColumn column)
    {
        boolean present;
        synchronized (this)
        {
            present = values.containsKey(column.getName());
        }
        if (!present && !complete && id != null)
        {
            activeObjects.load(this);
        }
        Object value;
        synchronized (this)
        {
            value = values.get(column.getName());
        }
        if (value == null)
        {
            return column.nullValue();
        }
        if (column.isReference())
        {
            @SuppressWarnings("unchecked")
            Class<? extends RawEntity<Object>> referenceType = (Class<? extends RawEntity<Object>>) column.getJavaType();
            return activeObjects.get(referenceType, value);
        }
        return value;
    }

    private synchronized void write(EntityColumn column, Object value)
    {
        values.put(column.getName(), column.toJava(value));
        changed.add(column.getName());
    }

    private boolean isSameEntity(Object proxy, Object other)
    {
        if (proxy == other)
        {
            return true;
        }
        if (other == null || !Proxy.isProxyClass(other.getClass())
                || !(Proxy.getInvocationHandler(other) instanceof EntityHandler))
        {
            return false;
        }
        EntityHandler otherHandler = (EntityHandler) Proxy.getInvocationHandler(other);
        return id != null && id.equals(otherHandler.id) && table.getType() == otherHandler.table.getType();
    }
}
