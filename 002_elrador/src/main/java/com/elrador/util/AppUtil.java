package com.elrador.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Java serialization of the values stored as byte arrays in the database and the prefs.
 */
public class AppUtil {
	private static Log log = LogFactory.getLog(AppUtil.class);

	/**
	 * null for a null object or one that cannot be serialized.
	 */
	public static byte[] serialize(Object object) {
		if (object == null)
			return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(object);
			out.close();
			return bos.toByteArray();
		} catch (Exception e) {
			log.error("Could not serialize " + object.getClass().getName(), e);
			return null;
		}
	}

	public static Object deserialize(byte[] bytes) {
		return deserialize(bytes, null);
	}

	/**
	 * defaultValue for null bytes or bytes that cannot be read back.
	 */
	public static Object deserialize(byte[] bytes, Object defaultValue) {
		if (bytes == null)
			return defaultValue;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			log.error("Could not deserialize " + bytes.length + " bytes", e);
			return defaultValue;
		}
	}
}
