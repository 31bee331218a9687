/*
 * Stand-in for the support library's NotificationCompat: support-v4 r7, the newest one served,
 * has a Builder without build(). Only the members this library calls, handed on to
 * android.app.Notification.Builder. It is compiled into this library, so it comes first on the
 * class path, ahead of r7's class of the same name.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat
{
  public static class Builder
  {
    private final Notification.Builder mBuilder;

    public Builder(Context context)
    {
      mBuilder = new Notification.Builder(context);
    }

    public Builder setContentTitle(CharSequence title)
    {
      mBuilder.setContentTitle(title);
      return this;
    }

    public Builder setContentText(CharSequence text)
    {
      mBuilder.setContentText(text);
      return this;
    }

    public Builder setSmallIcon(int icon)
    {
      mBuilder.setSmallIcon(icon);
      return this;
    }

    public Builder setDefaults(int defaults)
    {
      mBuilder.setDefaults(defaults);
      return this;
    }

    public Builder setAutoCancel(boolean autoCancel)
    {
      mBuilder.setAutoCancel(autoCancel);
      return this;
    }

    public Notification build()
    {
      return mBuilder.build();
    }
  }
}
