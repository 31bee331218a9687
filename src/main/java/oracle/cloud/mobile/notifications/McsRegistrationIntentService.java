/*
 * Registers the device for push messages. It gets a GCM instance-ID token for the sender ID
 * carried in the start intent, saves it, registers it with the MCS backend and then subscribes it
 * to topics. For the backend call it first builds auth headers, chosen by the auth type in the
 * shared Notifications.mConfig: Basic uses the user's credentials or an anonymous token, and OAuth
 * fetches a token from the configured endpoint. Failures anywhere in that sequence are caught in
 * onHandleIntent. It records the outcome as a boolean preference and then broadcasts
 * "registration_complete" locally, whether or not registration succeeded.
 */
package oracle.cloud.mobile.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class McsRegistrationIntentService extends IntentService
{
  private static final String ENCODING = "utf-8";
  private static final String AUTH_HEADER = "Authorization";
  private static final String BACKEND_ID = "Oracle-Mobile-Backend-Id";
  private static final String TAG = "McsRegistrationIntentService";
  private static final String[] TOPICS =
  {
    "global"
  };
  
  public McsRegistrationIntentService()
  {
    // IntentService runs onHandleIntent on a worker thread, and this name labels that thread.
    super(TAG);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Get registration token and send the token to the server.
    // Will also subscribe to topics
    SharedPreferences sharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(this);
    // The token comes first because both the MCS post and the topic subscription need it. The
    // success flag is set to true only after both finish without an exception.
    try
    {
      InstanceID instanceID = InstanceID.getInstance(this);
      String senderId = intent.getStringExtra("sender_id");
      String token =
      instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
      Logger.info(TAG, "GCM Registration Token received");
      
      // These values are saved before MCS is contacted, so the token stays in preferences even if
      // the server registration below fails.
      sharedPreferences.edit().putString("sender_id", senderId).apply();
      sharedPreferences.edit().putString("registration_id", token).apply();
      
      // Send MCS the token and user details
      sendRegistrationToServer(this,
                               token,
                               intent.getStringExtra("user name"),
                               intent.getStringExtra("password"));
      
      // Subscribe to topic channels in GCM to receive notifications
      subscribeTopics(token);
      
      sharedPreferences.edit().putBoolean("sent_toke_to_server", true).apply();
    }
    catch (Exception e)
    {
      // Failures in the token fetch, auth, HTTP post or topic subscription all land here and clear
      // the flag rather than propagating.
      Logger.debug(TAG, "Failed to complete token refresh, exeption is:" + e.getMessage());
      sharedPreferences.edit().putBoolean("sent_toke_to_server", false).apply();
    }
    
    // Notify that registration has completed.
    Intent registrationComplete = new Intent("registration_complete");
    LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
  }
  
  private void sendRegistrationToServer(Context ctx, String token, String uname, String pass)
  throws ServiceProxyException
  {
    Header[] tokenHeaders;
    // Any auth type other than "Basic" (compared case-insensitively) takes the OAuth path.
    if (Notifications.mConfig.getAuthType().equalsIgnoreCase("Basic"))
    {
      tokenHeaders = getBasicHeaders(uname, pass);
    }
    else
    {
      tokenHeaders = getOAuthHeaders(uname, pass);
    }
    // getBasicHeaders returns null when encoding fails, and getOAuthHeaders returns null when no
    // response arrives. Either case becomes a ServiceProxyException here.
    if (tokenHeaders != null && tokenHeaders.length > 0)
    {
      postToMcs(tokenHeaders, ctx, token);
    }
    else
    {
      Logger.error(TAG, "Auth problem while registering to MCS");
      throw new ServiceProxyException("Notification auth error");
    }
  }
  
  private void postToMcs(Header[] tokenHeaders, Context ctx, String token)
  throws ServiceProxyException
  {
    HttpClient httpclient = new DefaultHttpClient();
    try
    {
      HttpPost httppost = new HttpPost(Notifications.mConfig.getBaseUrl() +
                                       "/mobile/platform/devices/register");
      Logger.debug(TAG,
                   Notifications.mConfig.getBaseUrl() + "/mobile/platform/devices/register");
      
      boolean includeVersion = true;
      // The body looks like
      // {"notificationToken":"<token>","mobileClient":{"id":"<package>","version":"1.0","platform":"ANDROID"}}.
      JSONObject obj = new JSONObject();
      obj.put("notificationToken", token);
      obj.put("mobileClient", getClientDetails(ctx, includeVersion));
      StringEntity data = new StringEntity(obj.toString());

      // attach the data to the POST request
      httppost.setEntity(data);
      httppost.setHeaders(tokenHeaders);

      HttpResponse response = httpclient.execute(httppost);
      String msg = EntityUtils.toString(response.getEntity());
      // The reply must parse as a JSON object. Success is judged only by whether it contains a
      // notificationToken field, not by the HTTP status.
      JSONObject responseObj = new JSONObject(msg);
      
      if(!responseObj.has("notificationToken"))
      {
        // Token not set, something wrong
        Logger.error(TAG, responseObj.toString());
        throw new ServiceProxyException("Can`t complete registration to MCS");
      }
    }
    catch (Exception ex)
    {
      // This also catches the ServiceProxyException thrown just above, so callers only ever see
      // the generic "Can`t send token to MCS" message.
      Logger.error(TAG, ex.getMessage());
      // Something wrong with posting to MCS
      throw new ServiceProxyException("Can`t send token to MCS");
    }
    finally
    {
      // Shutting down the connection manager releases this one-off client's connections on success
      // and on failure.
      httpclient.getConnectionManager().shutdown();
    }
  }
  
  private Header[] getBasicHeaders(String uname, String pass)
  {
    // The three headers are, in order, the backend ID, Authorization and Content-Type.
    Header[] tokenHeaders = new Header[3];
    tokenHeaders[0] = new BasicHeader(BACKEND_ID, Notifications.mConfig.getMobileBackendID());

    // If the username or password is null or empty, the configured anonymous token is used instead
    // of user credentials.
    if (TextUtils.isEmpty(uname) || TextUtils.isEmpty(pass))
    {
      tokenHeaders[1] =
      new BasicHeader(AUTH_HEADER, "Basic " + Notifications.mConfig.getAnonToken());
    }
    else
    {
      // For example, user "a" with password "b" encodes "a:b" to "YTpi", which gives the header
      // "Basic YTpi".
      String textToEncode = uname + ":" + pass;
      try
      {
        tokenHeaders[1] =
        new BasicHeader(AUTH_HEADER,
                        "Basic " +
                        new String(Base64.encode(textToEncode.getBytes(ENCODING), Base64.NO_WRAP)));
      }
      catch (UnsupportedEncodingException e)
      {
        e.printStackTrace();
        Logger.error(TAG, "Problem with Username or password");
        return null;
      }
    }
    tokenHeaders[2] = new BasicHeader("Content-Type", "application/json");
    return tokenHeaders;
  }
  
  private Header[] getOAuthHeaders(String userName, String userPassword)
  throws ServiceProxyException
  {
    String oAuthEndPoint = Notifications.mConfig.getOAuthEndPoint();
    // The client ID and secret form the Basic credential for the token endpoint itself, separate
    // from any user password sent in the form body.
    String textToEncode = Notifications.mConfig.getClientId() + ":" + Notifications.mConfig.getClientSecret();
    String defaultToken = null;
    Header[] tokenHeaders = null;
    try
    {
      defaultToken = new String(Base64.encode(textToEncode.getBytes(ENCODING), Base64.NO_WRAP));
    }
    catch (UnsupportedEncodingException e1)
    {
      Logger.error(TAG, e1.getMessage());
    }

    HttpClient httpclient = new DefaultHttpClient();
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    try
    {
      // When both username and password are present, the password grant is used. Otherwise the
      // client_credentials grant is used.
      if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userPassword))
      {
        Logger.debug(TAG, "Using username and password to initialize.");
        nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
        nameValuePairs.add(new BasicNameValuePair("username", userName));
        nameValuePairs.add(new BasicNameValuePair("password", userPassword));
      }
      else
      {
        Logger.debug(TAG, "Using Client Credentials to initialize.");
        nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
      }
      Logger.debug(TAG, "Web: " + Notifications.mConfig.getOAuthEndPoint());
      HttpPost httppost = new HttpPost(oAuthEndPoint);
      // send the parameters in the form-encoded request body
      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, ENCODING));
      httppost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
      httppost.setHeader(AUTH_HEADER, "Basic " + defaultToken);
      httppost.setHeader("X-USER-IDENTITY-DOMAIN-NAME", Notifications.mConfig.getIdentityDomain());
      HttpResponse response = httpclient.execute(httppost);
      if (response != null)
      {
        // This path returns only Authorization and Content-Type; no backend ID header is added
        // here.
        tokenHeaders = new Header[2];
        JSONObject jsonToken = new JSONObject(EntityUtils.toString(response.getEntity()));
        // For example, token_type "Bearer" with access_token "abc" yields "Bearer abc". If either
        // key is missing, a JSONException is thrown and mapped below.
        String oAuthToken =
        jsonToken.getString("token_type") + " " + jsonToken.getString("access_token");
        tokenHeaders[0] = new BasicHeader(AUTH_HEADER, oAuthToken);
        tokenHeaders[1] = new BasicHeader("Content-Type", "application/json");
      }
    }
    catch (ClientProtocolException e)
    {
      Logger.error(TAG, e.getMessage());
      throw new ServiceProxyException("Notification outh " + e.getMessage());
    }
    catch (IOException e)
    {
      Logger.error(TAG, e.getMessage());
      throw new ServiceProxyException("Notification outh " + e.getMessage());
    }
    catch (JSONException e)
    {
      e.printStackTrace();
      throw new ServiceProxyException("Notification outh " + e.getMessage());
    }
    finally
    {
      httpclient.getConnectionManager().shutdown();
    }
    // The result is null only when execute returned no response.
    return tokenHeaders;
  }
  
  private JSONObject getClientDetails(Context ctx, boolean includeVersion)
  throws JSONException
  {
    JSONObject details = new JSONObject();
    details.put("id", ctx.getPackageName());
    // When includeVersion is true, a fixed version of "1.0" is reported; the id is the app's
    // package name.
    if (includeVersion)
      details.put("version", "1.0");
    details.put("platform", "ANDROID");
    return details;
  }
  
  /**
   * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
   *
   * @param token GCM token
   * @throws IOException if unable to reach the GCM PubSub service
   */
  private void subscribeTopics(String token) throws IOException
  {
    GcmPubSub pubSub = GcmPubSub.getInstance(this);
    // Each topic name becomes a "/topics/<name>" path. With TOPICS holding only "global", the
    // token is subscribed to "/topics/global".
    for (String topic : TOPICS)
    {
      pubSub.subscribe(token, "/topics/" + topic, null);
    }
  }
}
