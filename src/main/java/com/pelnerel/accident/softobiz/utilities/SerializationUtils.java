/*
 * Converts objects to and from byte arrays with Java serialization and uses the round trip to
 * deep-copy an object graph. Every object reachable from the input must be Serializable.
 */
package com.pelnerel.accident.softobiz.utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtils {
    public SerializationUtils() {
    }

    /**
     * A failure in either step yields null instead of an exception, since serialize returns null
     * and deserialize passes null through.
     */
    public static <T> T cloneObject(T object) {
        return (T) deserialize(serialize(object));
    }

    public static byte[] serialize(Object obj) {
        byte[] output = null;
        ByteArrayOutputStream out = null;

        try {
            out = new ByteArrayOutputStream();
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(obj);
            // On an IOException, including NotSerializableException, the error is printed and null
            // is returned.
            output = out.toByteArray();
        } catch (IOException ex) {
            System.err.println(ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception closeEx) {
                FirebasePostException.POSTEXCEPTION(closeEx);

            }

        }

        return output;
    }

    public static Object deserialize(byte[] data) {
        Object obj = null;
        ByteArrayInputStream in = null;
        // Null input returns null; unreadable data or an unknown class prints the error and also
        // returns null.
        if (data != null) {
            try {
                in = new ByteArrayInputStream(data);
                ObjectInputStream objectIn = new ObjectInputStream(in);
                obj = objectIn.readObject();
            } catch (IOException | ClassNotFoundException ex) {
                System.err.println(ex);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception closeEx) {
                    FirebasePostException.POSTEXCEPTION(closeEx);
                }

            }
        }
        return obj;
    }
}
