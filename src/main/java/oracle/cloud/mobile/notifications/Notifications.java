package oracle.cloud.mobile.notifications;

import android.content.Context;
import android.content.Intent;

/**
 * The library's start: keeps the backend settings and starts the device registration.
 */
public class Notifications
{
  /**
   * Static, so each register call replaces the settings that the service reads.
   */
  static MobileBackendConfig mConfig;

  /**
   * Registers this device for push messages. The outcome is the "sent_toke_to_server" flag in the
   * default shared preferences, to be read when the "registration_complete" local broadcast comes.
   */
  public static void register(Context context, MobileBackendConfig config, String senderId,
                              String userName, String password)
  {
    // This must be set before startService so the service finds this call's settings.
    mConfig = config;
    Intent intent = new Intent(context, McsRegistrationIntentService.class);
    intent.putExtra("sender_id", senderId);
    // These extra keys must match the ones the service reads, including the space in "user name".
    intent.putExtra("user name", userName);
    intent.putExtra("password", password);
    context.startService(intent);
  }
}
