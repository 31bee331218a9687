/*
 * Turns each incoming broadcast's "alert" extra into a status-bar notification that uses the app's
 * icon, plays the default sound and disappears when tapped.
 */
package oracle.cloud.mobile.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import oracle.cloud.mobile.logger.Logger;

public class McsNotificationsReceiver extends BroadcastReceiver
{
  static private String TAG = McsNotificationsReceiver.class.getSimpleName();
  /**
   * Every notification is posted with this same fixed ID, so a new message replaces the one still
   * shown instead of stacking beside it.
   */
  private static final int NOTIFICATION_ID = 0x01;
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Logger.debug(TAG, "onReceive");
    String notify = intent.getExtras().getString("alert");
    int icon = context.getApplicationContext().getApplicationInfo().icon;
    // A notification needs a small icon, so when the app has no icon resource (id 0) the message
    // is logged and dropped.
    if (icon == 0)
    {
      Log.e(TAG, "Can`t find icon resource");
      return;
    }
    NotificationCompat.Builder mBuilder =
    new NotificationCompat.Builder(context)
    .setContentTitle("MCS Notification")
    .setContentText(notify)
    .setSmallIcon(context.getApplicationInfo().icon);

    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
    mBuilder.setAutoCancel(true);

    NotificationManager mNotificationManager =
    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());      
  }
}
