/*
 * Base servlet that runs the method of the concrete subclass named by the request's path info, and
 * writes every reply as JSON through a single send method. service strips the leading slash from
 * the path info and looks up a declared method taking (HttpServletRequest, HttpServletResponse).
 * It caches that method per action, runs the beforeFilter hook, then invokes the method; unknown
 * actions get a 404 JSON body. All send helpers end in the four-argument send, which adds the
 * status to the map and can wrap the JSON in a JSONP callback. getQoSFilter gives a Jetty
 * QoSFilter the same per-action priorities.
 */
package com.elrador.local.server.http;

import com.elrador.util.JSONWriter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.servlet.QoSFilter;

public abstract class Controller extends HttpServlet {

  private static final Log log = LogFactory.getLog(Controller.class);

  /**
   * Accepts only dotted identifier chains such as "cb" or "app.handlers.done_1". Any other value,
   * e.g. "alert(1)", is ignored, so the reply stays plain JSON with its real status.
   */
  private static final Pattern JSONP_CALLBACK_PATTERN =
      Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    
  /**
   * Sends a response with the given status and an otherwise empty JSON body.
   */
  protected void send(final HttpServletRequest request,
                      final HttpServletResponse response,
                      final int status) throws IOException {
    // The empty map still yields a body, holding only the status entry that send adds.
    send(request, response, status, new HashMap<String, Object>());
  }
  
  @SuppressWarnings("unchecked")
  protected void send(final HttpServletRequest request,
                      final HttpServletResponse response,
                      int status,
                      final Map<String, Object> map) throws IOException {
    // The caller's map is changed in place. Any existing "status" key is overwritten, so a map
    // reused across calls keeps the last status.
    map.put("status", status);
    String jsonBody = new JSONWriter().write(map);
    String json_packed = jsonBody;
    // With a valid callback, e.g. jsonp=cb on a 404, the client gets HTTP 200 and the body
    // cb({..."status":404});, so the real status is only inside the payload.
    String jsonCallbackName = request.getParameter("jsonp");
    if (StringUtils.isNotEmpty(jsonCallbackName)
        && JSONP_CALLBACK_PATTERN.matcher(jsonCallbackName).matches()) {
      // HTTP status code is always 200 for jsonp requests
      status = HttpServletResponse.SC_OK;
      json_packed = jsonCallbackName + "(" + jsonBody + ");";
    }
    // The status is set before anything is written to the body.
    response.setStatus(status);
    if (StringUtils.isNotEmpty(json_packed)) {      
      // Plain JSON and JSONP both go out as text/javascript, which is the only type the gzip
      // filter in HttpInterface compresses.
      response.setContentType("text/javascript");
      // The length is counted in encoded bytes of the response's character encoding, not in chars.
      response.setContentLength(json_packed.getBytes(response.getCharacterEncoding()).length);
      response.getWriter().println(json_packed);
    } else {
      // Reached only when the writer produced an empty string; then no body or content type is
      // sent.
      response.setContentLength(0);
    }  
  }
  
  /**
   * Creates less verbose sendOk(200) responses.
   */
  protected void sendOk(final HttpServletRequest request,
                        final HttpServletResponse response) throws IOException {
    sendOk(request, response, new HashMap<String, Object>());
  }
  
  protected void sendOk(final HttpServletRequest request,
                        final HttpServletResponse response,
                        final Map<String, Object> jsonMap) throws IOException {
    send(request, response, HttpServletResponse.SC_OK, jsonMap);
  }
  
  protected void sendResetContent(final HttpServletRequest request,
                                  final HttpServletResponse response,
                                  final Map<String, Object> jsonMap) throws IOException {
    send(request, response, HttpServletResponse.SC_RESET_CONTENT, jsonMap);  
  }

  protected void sendTimeout(final HttpServletRequest request,
                             final HttpServletResponse response) throws IOException {
    send(request, response, HttpServletResponse.SC_REQUEST_TIMEOUT);
  }

  /**
   * Creates less verbose sendNotFound(404) responses.
   */
  protected void sendNotFound(final HttpServletRequest request,
                              final HttpServletResponse response) throws IOException {
    sendNotFound(request, response, new HashMap<String, Object>());
  }

  protected void sendNotFound(final HttpServletRequest request,
                              final HttpServletResponse response,
                              final Map<String, Object> jsonMap) throws IOException {
    send(request, response, HttpServletResponse.SC_NOT_FOUND, jsonMap);
  }

  /**
   * Creates less verbose sendError(500) responses.
   */
  protected void sendError(final HttpServletRequest request,
                           final HttpServletResponse response) throws IOException {
    sendError(request, response, new HashMap<String, Object>());
  }

  protected void sendError(final HttpServletRequest request,
                           final HttpServletResponse response,
                           final Map<String, Object> jsonMap) throws IOException {
    send(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, jsonMap);
  }

  static String getAction(final ServletRequest request) {
    if (request instanceof HttpServletRequest) {
      final HttpServletRequest httpRequest = (HttpServletRequest) request;
      final String path = httpRequest.getPathInfo();
      if (StringUtils.isNotEmpty(path)) {
        return path.substring(1);
      }
    }
    
    return null;
  }

  /**
   * Maps action names to resolved methods and is shared by all request threads. Only successful
   * lookups are stored, so an unknown name is looked up again on each request.
   */
  private final Map<String, Method> actionMapping = new ConcurrentHashMap<String, Method>();
  
  public void service(final ServletRequest request,
                      final ServletResponse response)
                      throws ServletException, IOException {
    // The casts assume HTTP requests; any other request type fails here with ClassCastException.
    final HttpServletRequest httpRequest = (HttpServletRequest) request;
    final HttpServletResponse httpResponse = (HttpServletResponse) response;
    final String action = getAction(request);
    if (StringUtils.isNotEmpty(action)) {
      // the action mapping is cached after the first reflective lookup
      try {
        Method m = actionMapping.get(action);
        if (m == null) {
          // getDeclaredMethod searches only the concrete subclass, not its superclasses, and needs
          // this exact two-parameter signature. A path such as "a/b" can never match a method
          // name, so it ends in 404.
          m = this.getClass().getDeclaredMethod(action, new Class[] {
              HttpServletRequest.class, HttpServletResponse.class });
          actionMapping.put(action, m);
        }

        if (m != null) {
          // When beforeFilter returns false, the action is skipped and service writes nothing
          // itself, so the response is left to the hook.
          if (beforeFilter(httpRequest, httpResponse, action)) {
            m.invoke(this, httpRequest, httpResponse);
          }
        } else {
          throw new NoSuchMethodException();
        }

      } catch (NoSuchMethodException nsme) {
        // An unknown action is answered with a 404 JSON body, not an error.
        sendNotFound(httpRequest, httpResponse);
      } catch (Exception e) {
        // Any other failure is logged and rethrown to the container. This includes an exception
        // thrown inside the action, which arrives wrapped by Method.invoke.
        log.error("Controller error", e);
        throw new ServletException("controller error", e);
      }
      
    } else {
      // Requests to the servlet root, which have no path info, also get 404.
      sendNotFound(httpRequest, httpResponse);
    }
  }

  /**
   * Hook called with the action name before each dispatch; returning false stops it. The default
   * lets every action through.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  protected boolean beforeFilter(final HttpServletRequest request,
                                 final HttpServletResponse response,
                                 final String actionName) throws IOException {
    return true;
  }

  /**
   * Gives the QoS filter's priority for an action name. It is 0 unless a subclass overrides it.
   */
  protected int getPriority(String action) {
    return 0;
  }

  /**
   * Each call builds a new filter tied to this instance's getPriority. Requests without an action
   * get priority 0.
   */
  QoSFilter getQoSFilter() {
    return new QoSFilter() {
      protected int getPriority(ServletRequest request) {
        final String action = Controller.getAction(request);
        if (StringUtils.isNotEmpty(action)) {
          return Controller.this.getPriority(action);
        }
        return 0;    
      }
    };
  }

}
