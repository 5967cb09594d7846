package com.elrador.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Reads JSON text into plain Java values: Map (keys in order), List, String, Boolean, Long for
 * integers, Double for other numbers, null.
 */
public class JSONReader {

	/**
	 * null for empty or malformed text.
	 */
	public Object read(String text) {
		if (text == null || text.trim().length() == 0)
			return null;
		try {
			return convert(JsonParser.parseString(text));
		} catch (JsonParseException e) {
			return null;
		}
	}

	private Object convert(JsonElement element) {
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (element.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
				map.put(entry.getKey(), convert(entry.getValue()));
			}
			return map;
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<Object>();
			for (JsonElement item : (JsonArray) element) {
				list.add(convert(item));
			}
			return list;
		}
		JsonPrimitive primitive = (JsonPrimitive) element;
		if (primitive.isBoolean()) {
			return Boolean.valueOf(primitive.getAsBoolean());
		}
		if (primitive.isNumber()) {
			// The literal as written: integers become Long, fractions and exponents Double.
			String literal = primitive.getAsString();
			if (literal.indexOf('.') < 0 && literal.indexOf('e') < 0 && literal.indexOf('E') < 0) {
				try {
					return Long.valueOf(literal);
				} catch (NumberFormatException e) {
					// too large for a long
				}
			}
			return Double.valueOf(literal);
		}
		return primitive.getAsString();
	}
}
