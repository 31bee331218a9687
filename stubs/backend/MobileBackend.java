/*
 * Stand-in for the app's mobile backend, a server that can't be had here: the JDK's HTTP server on
 * 127.0.0.1 at a free port, with an OAuth token endpoint and the device registration endpoint,
 * for one backend id, anonymous key, OAuth client, identity domain and user.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MobileBackend
{
  private static final String REGISTER_PATH = "/mobile/platform/devices/register";
  private static final String TOKEN_PATH = "/oauth2/v1/token";
  private static final String NO_USER = "";

  private final String mBackendId;
  private final String mAnonKey;
  private final String mClientId;
  private final String mClientSecret;
  private final String mIdentityDomain;
  private final String mUserName;
  private final String mPassword;
  private final HttpServer mServer;
  // Issued access tokens, each with the user it was issued for, or NO_USER.
  private final Map<String, String> mTokens = new ConcurrentHashMap<>();
  // Registrations by notification token.
  private final Map<String, JSONObject> mRegistrations = new ConcurrentHashMap<>();

  public MobileBackend(String backendId, String anonKey, String clientId, String clientSecret,
                       String identityDomain, String userName, String password) throws IOException
  {
    mBackendId = backendId;
    mAnonKey = anonKey;
    mClientId = clientId;
    mClientSecret = clientSecret;
    mIdentityDomain = identityDomain;
    mUserName = userName;
    mPassword = password;
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/", this::handle);
    mServer.start();
  }

  public String getBaseUrl()
  {
    return "http://127.0.0.1:" + mServer.getAddress().getPort();
  }

  public String getTokenUrl()
  {
    return getBaseUrl() + TOKEN_PATH;
  }

  public Map<String, JSONObject> getRegistrations()
  {
    return mRegistrations;
  }

  public void stop()
  {
    mServer.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      String path = exchange.getRequestURI().getPath();
      if (path.equals(TOKEN_PATH))
      {
        token(exchange);
      }
      else if (path.equals(REGISTER_PATH))
      {
        register(exchange);
      }
      else
      {
        exchange.sendResponseHeaders(404, -1);
      }
    }
    catch (JSONException e)
    {
      exchange.sendResponseHeaders(400, -1);
    }
    exchange.close();
  }

  private void token(HttpExchange exchange) throws IOException, JSONException
  {
    Map<String, String> form = new HashMap<>();
    for (String pair : read(exchange).split("&"))
    {
      String[] nameValue = pair.split("=", 2);
      form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
               nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
    }
    String grant = form.get("grant_type");
    if (!basic(mClientId, mClientSecret).equals(exchange.getRequestHeaders().getFirst("Authorization"))
        || !mIdentityDomain.equals(exchange.getRequestHeaders().getFirst("X-USER-IDENTITY-DOMAIN-NAME")))
    {
      answer(exchange, 401, new JSONObject().put("error", "invalid_client"));
    }
    else if ("password".equals(grant) && mUserName.equals(form.get("username"))
             && mPassword.equals(form.get("password")))
    {
      answer(exchange, 200, issue(mUserName));
    }
    else if ("client_credentials".equals(grant))
    {
      answer(exchange, 200, issue(NO_USER));
    }
    else
    {
      answer(exchange, 401, new JSONObject().put("error", "invalid_grant"));
    }
  }

  private JSONObject issue(String user) throws JSONException
  {
    String token = UUID.randomUUID().toString();
    mTokens.put(token, user);
    return new JSONObject().put("token_type", "Bearer").put("access_token", token);
  }

  private void register(HttpExchange exchange) throws IOException, JSONException
  {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    boolean backendId = mBackendId.equals(exchange.getRequestHeaders().getFirst("Oracle-Mobile-Backend-Id"));
    String user = null;
    if (backendId && basic(mUserName, mPassword).equals(authorization))
    {
      user = mUserName;
    }
    else if (backendId && ("Basic " + mAnonKey).equals(authorization))
    {
      user = NO_USER;
    }
    else if (authorization != null && authorization.startsWith("Bearer "))
    {
      user = mTokens.get(authorization.substring("Bearer ".length()));
    }
    if (user == null)
    {
      answer(exchange, 401, new JSONObject().put("message", "Not authorized"));
      return;
    }
    JSONObject registration = new JSONObject(read(exchange));
    if (!user.equals(NO_USER))
    {
      registration.put("user", user);
    }
    mRegistrations.put(registration.getString("notificationToken"), registration);
    answer(exchange, 201, registration);
  }

  private static String basic(String name, String password)
  {
    return "Basic " + Base64.getEncoder().encodeToString((name + ":" + password).getBytes(StandardCharsets.UTF_8));
  }

  private static String read(HttpExchange exchange) throws IOException
  {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException
  {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
