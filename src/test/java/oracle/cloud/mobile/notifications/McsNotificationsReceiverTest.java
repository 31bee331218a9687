/*
 * Robolectric tests that broadcast a GCM receive intent carrying an "alert" extra, then inspect
 * what the library's receiver posted through the shadowed NotificationManager. They pin the
 * notification's id, title, text, sound default and auto-cancel flag, and check that nothing is
 * posted when the app has no icon.
 */
package oracle.cloud.mobile.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class McsNotificationsReceiverTest
{
  private final Application mApp = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager mNotifications =
  shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));

  private void push(String alert)
  {
    mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", alert));
    // The broadcast is queued on the main looper, and idling it runs the receiver before the
    // assertions look.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void eachAlertReplacesTheShownNotification()
  {
    // The embedding app supplies the icon, not the library.
    mApp.getApplicationInfo().icon = android.R.drawable.ic_dialog_info;
    push("first");
    assertEquals("first", mNotifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    push("second");
    // A size of 1 after two pushes shows that the second alert reused id 1 rather than adding a
    // notification.
    assertEquals(1, mNotifications.size());
    Notification notification = mNotifications.getNotification(1);
    assertEquals("MCS Notification", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("second", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(Notification.DEFAULT_SOUND, notification.defaults);
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
  }

  @Test
  public void anAppWithoutIconGetsNoNotification()
  {
    // Unlike the test above, no icon is set on the application info first.
    push("hello");
    assertEquals(0, mNotifications.size());
  }
}
