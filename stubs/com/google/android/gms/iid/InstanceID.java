/*
 * Stand-in for Google Play services' InstanceID, which no registry here serves: a random id for
 * this app instance, kept in the app's shared preferences, and tokens made from it and the sender.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class InstanceID
{
  private final String mId;

  private InstanceID(String id)
  {
    mId = id;
  }

  public static InstanceID getInstance(Context context)
  {
    SharedPreferences preferences = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
    String id = preferences.getString("id", null);
    if (id == null)
    {
      id = UUID.randomUUID().toString();
      preferences.edit().putString("id", id).apply();
    }
    return new InstanceID(id);
  }

  public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
  {
    if (TextUtils.isEmpty(authorizedEntity))
    {
      throw new IOException("No sender id");
    }
    // Made locally, unlike Play services, which fetches tokens from its servers.
    return mId + ":" + scope + ":" + authorizedEntity;
  }
}
