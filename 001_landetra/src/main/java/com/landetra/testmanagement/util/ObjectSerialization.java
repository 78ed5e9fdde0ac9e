/*
 * Converts objects to and from Java serialization bytes held in a List<Byte>, using Guava's Bytes
 * to move between the list and a primitive array.
 */
package com.landetra.testmanagement.util;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

public class ObjectSerialization {

    private ObjectSerialization() {
        throw new UnsupportedOperationException("Use getInstance() instead.");
    }

    /**
     * The object and everything it references must be Serializable, or writeObject throws; the
     * returned list is backed by the newly created byte array.
     */
    public static List<Byte> serialize(final Object object) throws IOException {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final ObjectOutputStream so = new ObjectOutputStream(bo);
        so.writeObject(object);
        return Bytes.asList(bo.toByteArray());
    }

    public static Object deserialize(final List<Byte> bytes) throws IOException, ClassNotFoundException {
        final ByteArrayInputStream bi = new ByteArrayInputStream(Bytes.toArray(bytes));
        final ObjectInputStream si = new ObjectInputStream(bi);
        // readObject needs the class of each stored object to be loadable here, or it throws
        // ClassNotFoundException.
        return si.readObject();
    }
}
