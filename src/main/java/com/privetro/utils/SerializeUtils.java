/*
 * Turns a Serializable object into bytes and back with standard Java serialization.
 */
package com.privetro.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java 序列化
 */
public class SerializeUtils {

  public static byte[] serialize(Object object) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
      objectOut.writeObject(object);
    }
    // Read only after the try has closed the object stream, which flushes its buffered bytes into
    // out.
    return out.toByteArray();
  }

  public static Object deserialize(byte[] data) throws IOException {
    try (ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(data))) {
      return objectIn.readObject();
    } catch (ClassNotFoundException e) {
      // Wrapped so callers handle a single checked exception type.
      throw new IOException(e);
    }
  }
}
