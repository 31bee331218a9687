/*
 * Robolectric tests that drive registration end to end against a local MobileBackend server. Each
 * case calls Notifications.register, runs by hand the intent service that it started, waits for
 * the completion broadcast and reads the stored flag. The cases cover Basic with a user, Basic
 * with the anonymous key, both OAuth grants and wrong passwords, checking the stored token, the
 * server's record and the topic subscription.
 */
package oracle.cloud.mobile.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import backend.MobileBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class McsRegistrationIntentServiceTest
{
  private static final String BACKEND_ID = "backend-1";
  private static final String ANON_KEY = "anonymous-key";
  private static final String CLIENT_ID = "client-1";
  private static final String CLIENT_SECRET = "secret-1";
  private static final String DOMAIN = "domain-1";

  private final Application mApp = RuntimeEnvironment.getApplication();
  private final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
  private MobileBackend mBackend;
  /**
   * Counts "registration_complete" broadcasts; register compares it before and after, so each call
   * must complete exactly once, failure included.
   */
  private int mCompleted;

  @Before
  public void startBackend() throws Exception
  {
    // A fresh server on a free port for each test, knowing one user "joe" with password "pw" and
    // the same ids that register puts in every config.
    mBackend = new MobileBackend(BACKEND_ID, ANON_KEY, CLIENT_ID, CLIENT_SECRET, DOMAIN, "joe", "pw");
    LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        mCompleted++;
      }
    }, new IntentFilter("registration_complete"));
  }

  @After
  public void stopBackend()
  {
    // Stops the server so that no test leaves its port open.
    mBackend.stop();
  }

  /** Registers as an app does, runs the service that it started, and returns the stored flag. */
  private Object register(String authType, String userName, String password)
  {
    int completed = mCompleted;
    MobileBackendConfig config =
    new MobileBackendConfig(authType, mBackend.getBaseUrl(), BACKEND_ID, ANON_KEY,
                            mBackend.getTokenUrl(), CLIENT_ID, CLIENT_SECRET, DOMAIN);
    Notifications.register(mApp, config, "sender-1", userName, password);
    // Robolectric records started services instead of running them, so the intent is taken from
    // the shadow and handled synchronously on this thread.
    Robolectric.buildIntentService(McsRegistrationIntentService.class,
                                   shadowOf(mApp).getNextStartedService()).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(completed + 1, mCompleted);
    // getAll is read instead of getBoolean so that a missing flag comes back as null and fails
    // both the true and false checks.
    return mPreferences.getAll().get("sent_toke_to_server");
  }

  private JSONObject registration()
  {
    // Finds the server's record by the token the service stored under "registration_id".
    return mBackend.getRegistrations().get(mPreferences.getString("registration_id", null));
  }

  @Test
  public void basicWithUserRegistersTheTokenAndSubscribesIt() throws Exception
  {
    assertEquals(true, register("Basic", "joe", "pw"));
    String token = mPreferences.getString("registration_id", null);
    assertEquals("sender-1", mPreferences.getString("sender_id", null));
    JSONObject registration = registration();
    assertEquals("joe", registration.getString("user"));
    JSONObject client = registration.getJSONObject("mobileClient");
    assertEquals(mApp.getPackageName(), client.getString("id"));
    assertEquals("1.0", client.getString("version"));
    assertEquals("ANDROID", client.getString("platform"));
    // The subscription stub keeps the token under its topic, so this shows the same token was
    // subscribed to /topics/global.
    assertEquals(token, mApp.getSharedPreferences("GcmPubSub", 0).getString("/topics/global", null));
  }

  @Test
  public void basicWithoutPasswordUsesTheAnonymousKey()
  {
    assertEquals(true, register("basic", "joe", ""));
    // An empty password falls back to the anonymous key, so the server stores no user.
    assertFalse(registration().has("user"));
  }

  @Test
  public void oauthTakesThePasswordGrantWithAUserAndClientCredentialsWithout() throws Exception
  {
    assertEquals(true, register("OAuth", "joe", "pw"));
    assertEquals("joe", registration().getString("user"));
    // Null credentials take the client-credentials grant, whose token carries no user.
    assertEquals(true, register("OAuth", null, null));
    assertFalse(registration().has("user"));
  }

  @Test
  public void aWrongPasswordStoresFalseAndStillCompletes()
  {
    assertEquals(false, register("Basic", "joe", "wrong"));
    assertEquals(false, register("OAuth", "joe", "wrong"));
    // Rejected logins must leave no registration and no subscription, yet register still counted
    // one completion for each.
    assertTrue(mBackend.getRegistrations().isEmpty());
    assertNull(mApp.getSharedPreferences("GcmPubSub", 0).getString("/topics/global", null));
  }
}
