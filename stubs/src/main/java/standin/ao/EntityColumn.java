// Stand-in for the host's Active Objects: one column of an entity table, written from this project's calls.
package standin.ao;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.RawEntity;
import net.java.ao.schema.StringLength;

/**
 * A column named from an entity's accessor, with the SQL type that the accessor's Java type gives.
 */
final class EntityColumn
{
    static final int DEFAULT_STRING_LENGTH = 255;

    private final String name;
    private final Class<?> javaType;
    private int stringLength;
    private boolean indexed;

    EntityColumn(String name, Class<?> javaType)
    {
        this.name = name;
        this.javaType = javaType;
    }

    String getName()
    {
        return name;
    }

    Class<?> getJavaType()
    {
        return javaType;
    }

    boolean isIndexed()
    {
        return indexed;
    }

    void setIndexed()
    {
        indexed = true;
    }

    /**
     * Keeps the longest length declared on the getter or the setter; UNLIMITED outranks any length.
     */
    void declareStringLength(int length)
    {
        if (stringLength != StringLength.UNLIMITED && (length == StringLength.UNLIMITED || length > stringLength))
        {
            stringLength = length;
        }
    }

    boolean isReference()
    {
        return RawEntity.class.isAssignableFrom(javaType);
    }

    String getSqlType()
    {
        Class<?> type = boxed(javaType);
        if (type == Boolean.class)
        {
            return "BOOLEAN";
        }
        if (type == Integer.class || type == Short.class || isReference())
        {
            return "INTEGER";
        }
        if (type == Long.class)
        {
            return "BIGINT";
        }
        if (type == Double.class)
        {
            return "DOUBLE PRECISION";
        }
        if (type == Float.class)
        {
            return "REAL";
        }
        if (type == String.class)
        {
            if (stringLength == StringLength.UNLIMITED)
            {
                return "CHARACTER LARGE OBJECT";
            }
            return "CHARACTER VARYING(" + (stringLength > 0 ? stringLength : DEFAULT_STRING_LENGTH) + ")";
        }
        if (Date.class.isAssignableFrom(type))
        {
            return "TIMESTAMP";
        }
        throw new IllegalArgumentException("No column type for " + javaType.getName() + " (column " + name + ")");
    }

    /**
     * Reads this column's value from the result set as the Java value the entity holds: the boxed
     * accessor type, a java.util.Date, or for a reference the referenced row's ID.
     */
    Object read(ResultSet resultSet, int index) throws SQLException
    {
        Object value = resultSet.getObject(index);
        if (value == null)
        {
            return null;
        }
        if (value instanceof Clob)
        {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        return toJava(value);
    }

    /**
     * Converts a value that a setter received, or that the database returned, to the value the
     * entity holds.
     */
    Object toJava(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (isReference())
        {
            return value instanceof RawEntity ? EntityHandler.of(value).getId() : Integer.valueOf(((Number) value).intValue());
        }
        Class<?> type = boxed(javaType);
        if (value instanceof Number)
        {
            Number number = (Number) value;
            if (type == Integer.class)
            {
                return number.intValue();
            }
            if (type == Long.class)
            {
                return number.longValue();
            }
            if (type == Short.class)
            {
                return number.shortValue();
            }
            if (type == Double.class)
            {
                return number.doubleValue();
            }
            if (type == Float.class)
            {
                return number.floatValue();
            }
            if (type == Boolean.class)
            {
                return number.intValue() != 0;
            }
        }
        if (value instanceof Date && type == Date.class)
        {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /**
     * The value a getter returns for a missing or null value: the default of a primitive type, else null.
     */
    Object nullValue()
    {
        if (!javaType.isPrimitive())
        {
            return null;
        }
        if (javaType == boolean.class)
        {
            return Boolean.FALSE;
        }
        if (javaType == long.class)
        {
            return 0L;
        }
        if (javaType == double.class)
        {
            return 0d;
        }
        if (javaType == float.class)
        {
            return 0f;
        }
        if (javaType == short.class)
        {
            return (short) 0;
        }
        if (javaType == byte.class)
        {
            return (byte) 0;
        }
        if (javaType == char.class)
        {
            return (char) 0;
        }
        return 0;
    }

    /**
     * The JDBC form of a value: a java.util.Date becomes a Timestamp, an entity its ID.
     */
    static Object toDatabase(Object value)
    {
        if (value instanceof Date && !(value instanceof Timestamp))
        {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof RawEntity)
        {
            return EntityHandler.of(value).getId();
        }
        return value;
    }

    private static Class<?> boxed(Class<?> type)
    {
        if (!type.isPrimitive())
        {
            return type;
        }
        if (type == boolean.class)
        {
            return Boolean.class;
        }
        if (type == int.class)
        {
            return Integer.class;
        }
        if (type == long.class)
        {
            return Long.class;
        }
        if (type == double.class)
        {
            return Double.class;
        }
        if (type == float.class)
        {
            return Float.class;
        }
        if (type == short.class)
        {
            return Short.class;
        }
        return type;
    }
}
