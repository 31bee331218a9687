/*
 * Stand-in for Google Play services' GCM client, which no registry here serves: only the scope
 * that tokens are asked for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging
{
  public static final String INSTANCE_ID_SCOPE = "GCM";
}
