/*
 * Stand-in for Google Play services' GcmPubSub, which no registry here serves: a subscription is
 * the topic recorded with its token in the app's shared preferences named "GcmPubSub".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub
{
  private final SharedPreferences mSubscriptions;

  private GcmPubSub(SharedPreferences subscriptions)
  {
    mSubscriptions = subscriptions;
  }

  public static GcmPubSub getInstance(Context context)
  {
    return new GcmPubSub(context.getSharedPreferences("GcmPubSub", Context.MODE_PRIVATE));
  }

  public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException
  {
    // Never throws, unlike Play services' network subscribe.
    mSubscriptions.edit().putString(topic, registrationToken).apply();
  }
}
