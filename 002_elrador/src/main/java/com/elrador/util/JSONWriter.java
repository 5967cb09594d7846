package com.elrador.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Writes plain Java values (Map, List, arrays, String, numbers, Boolean, enums, null) as JSON
 * text.
 */
public class JSONWriter {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	public String write(Object object) {
		return GSON.toJson(object);
	}
}
