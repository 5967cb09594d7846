/*
 * Parses server responses into maps and keeps the offset between the server clock and the local
 * clock. It also encodes request parameters as query strings or form bodies and reads typed values
 * from response maps. getResponseMap strips "server_time" and feeds it to saveServerTime. The
 * shared static offset is then applied by translateServerTime and translateLocalTime.
 */
package com.elrador.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class APIHelper {

  /**
   * Server time minus local time, in milliseconds.
   */
  protected static long timeDifference = 0;

  protected static Log log = LogFactory.getLog(APIHelper.class);
  
  public static String getResponseText(InputStream data) {
    StringBuffer buffer = new StringBuffer();
    try {
      // The stream is decoded with the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(data));
      String line;
      boolean firstline = true;
      while ((line = reader.readLine()) != null) {
        // Lines are joined with "\n" and no trailing newline, so "\r\n" endings become "\n". On an
        // IOException, the text read so far is returned.
        if (firstline) firstline = false;
        else buffer.append("\n");
        buffer.append(line);
      }
    }
    catch (IOException ex) {
    }
    return buffer.toString();
  }
  
  public static Map getResponseMap(String responseText) {
    JSONReader jsonReader = new JSONReader();
    Map response = (Map) jsonReader.read(responseText);
    if ((response != null) && response.containsKey("server_time")) {
      saveServerTime(response);
      // The timestamp is removed after use, so callers never see it in the map.
      response.remove("server_time");
    }
    return response;
  }
  
  @SuppressWarnings("unchecked")
  public static Map<String, Object> getResponseMap(InputStream data) {
    return getResponseMap(APIHelper.getResponseText(data));
  }
  
  public static long getServerTime(Map response) {
    if (!response.containsKey("server_time")) {
      return System.currentTimeMillis();
    }
    
    // The server sends seconds, which are converted to milliseconds here.
    return (Long) response.get("server_time") * 1000;
  }
  
  public static void saveServerTime(Map response) {
    long newTimeDifference = getServerTime(response) - System.currentTimeMillis();
    // The offset changes only when it moves by more than one second. For example, with a stored
    // offset of 5000, a new 5600 is ignored and a new 6200 replaces it.
    if (Math.abs(newTimeDifference - timeDifference) > 1000) {
      timeDifference = newTimeDifference;
    }
  }
  
  public static long translateServerTime(long localTime) {
    // Subtracts the offset, mapping a server-clock time onto the local clock. translateLocalTime
    // adds it back.
    return localTime - timeDifference;
  }
  
  public static String formatParams(Map<String, Object> params) {
    if (params == null) {
      return "";
    }
    
    String paramText = "";
    String delim = "";
    for (String key : params.keySet()) {
      Object value = params.get(key);
      try {
        // A list expands into one "key[]" entry per element. For example, {ids: [1, 2]} becomes
        // "ids%5B%5D=1&ids%5B%5D=2", and "a b" encodes as "a+b". Entry order follows the map's
        // iteration order.
        if (value instanceof List) {
          String listKey = URLEncoder.encode(key + "[]", "UTF-8");
          for (Object subValue : (List) value) {
            paramText += delim + listKey + "="
                + URLEncoder.encode(subValue.toString(), "UTF-8");
            delim = "&";
          }
        } else {
          paramText += delim + URLEncoder.encode(key, "UTF-8") + "="
              + URLEncoder.encode(value.toString(), "UTF-8");
        }
      } catch (UnsupportedEncodingException ex) {
      }
      delim = "&";
    }
    return paramText;
  }
  
  public static HttpEntity convertParamsToEntity(Map<String, Object> params) {
    if (params == null) {
      return null;
    }
    
    List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
    for (String key : params.keySet()) {
      Object value = params.get(key);
      // Uses the same "key[]" expansion as formatParams, but values are left raw because
      // UrlEncodedFormEntity encodes them.
      if (value instanceof List) {
        String listKey = key + "[]";
        for (Object subValue : (List) value) {
          paramPairs.add(new BasicNameValuePair(listKey, subValue.toString()));
        }
      }
      else {
        paramPairs.add(new BasicNameValuePair(key, value.toString()));
      }
    }

    UrlEncodedFormEntity entity = null;
    try {
      entity = new UrlEncodedFormEntity(paramPairs, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      log.error("Could not encode entity", ex);
    }
      
    // Null if UTF-8 encoding is unavailable.
    return entity;
  }
  
  public static URI createURI(String baseWithPath, Map<String, Object> params) {
    URI uri = null; 
    try {
      String url = baseWithPath;
      // A "?" is added only when there are parameters. A malformed URL is logged and null is
      // returned.
      if ((params != null) && !params.isEmpty()) {
        url += "?" + APIHelper.formatParams(params);
      }
      uri = new URI(url);
    }
    catch (URISyntaxException ex) {
      log.error("Cannot create URI", ex);
    }
    
    return uri;
  }
  
  public static Map<String, Object> getMap(
      Map<String, Object> params, String key, Map<String, Object> dv) {
    if ((params == null) || !params.containsKey(key)) return dv;
    return (Map<String, Object>) params.get(key);
  }
  
  @SuppressWarnings("unchecked")
  public static <T> List<T> getList(Map<? extends String, ? extends Object> params, String key, List<T> dv) {
    if ((params == null) || !params.containsKey(key)) return dv;
    Object value = params.get(key);
    // A single non-list value is wrapped as a one-element list, so callers can treat scalars and
    // arrays alike.
    return (value instanceof List) ? (List) value : (List<T>) Arrays.asList(value);
  }
  
  @SuppressWarnings("unchecked")
  public static <T> List<T> getList(Class<T> clazz, Map<? extends String, ? extends Object> params, String key, List<T> dv) {
    if ((params == null) || !params.containsKey(key)) return dv;
    Object value = params.get(key);
    return (value instanceof List) ? (List<T>) value : (List<T>) Arrays.asList(value);
  }
  
  public static String getValue(Map params, String key, String dv) {
    if (params == null) {
      return dv;
    }
    Object value = params.get(key);
    if (value == null) {
      return dv;
    }
    return (String) value;
  }
  
  public static long getLongValue(Map params, String key, long dv) {
    if (params == null) {
      return dv;
    }
    return getLongValueOf(params.get(key), dv);
  }
  
  public static long getLongValueOf(Object value, long dv) {
    if (value == null) {
      return dv;
    }
    else if (value instanceof Integer) {
      return (Integer) value;
    }
    else if (value instanceof Long) {
      return (Long) value;
    }
    else if (value instanceof String) {
      // A non-numeric string throws NumberFormatException instead of returning the default. Any
      // other type returns the default.
      return Long.valueOf((String) value);
    }
    return dv;
  }
  
  public static int getIntValue(Map params, String key, int dv) {
    if ((params == null) || (params.get(key) == null))
      return dv;
    
    Object value = params.get(key);
    if (value == null) {
      return dv;
    }
    else if (value instanceof Integer) {
      return (Integer) value;
    }
    else if (value instanceof Long) {
      // Narrowing keeps only the low 32 bits. For example, 4294967297L becomes 1.
      return (int) (long)(Long) value;
    }
    else if (value instanceof String) {
      return Integer.valueOf((String) value);
    }
    return dv;
  }
  
  public static boolean getBooleanValue(Map params, String key, boolean dv) {
    if ((params == null) || (params.get(key) == null))
      return dv;
    // Any non-null value must be a Boolean, and other types fail the cast.
    return (Boolean) params.get(key);
  }
  
  public static long translateLocalTime(long now) {
    return now + APIHelper.timeDifference;
  }
  
  public static void copySignature(Map<String, Object> source, Map<String, Object> target) {
    // Copies only the signature keys that are present. Missing ones are left as they are in the
    // target.
    if (source.containsKey("api_key")) {
      target.put("api_key", source.get("api_key"));
    }
    if (source.containsKey("token")) {
      target.put("token", source.get("token"));
    }
    if (source.containsKey("api_sig")) {
      target.put("api_sig", source.get("api_sig"));
    }
  }
}
