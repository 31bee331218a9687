/*
 * Immutable holder of eight backend strings: the constructor sets each once and the getters return
 * it unchanged. No value is checked, so nulls and empty strings pass through as given.
 */
package oracle.cloud.mobile.notifications;

/**
 * The mobile backend settings that McsRegistrationIntentService reads; the app builds one.
 */
public class MobileBackendConfig
{
  /**
   * The tests pass "Basic", "basic" and "OAuth" here and expect Basic handling for both spellings,
   * so the reader must not rely on one exact case.
   */
  private final String mAuthType;
  private final String mBaseUrl;
  private final String mMobileBackendID;
  private final String mAnonToken;
  /**
   * Holds a full URL; the tests pass the token endpoint itself, not a path to join onto the base
   * URL.
   */
  private final String mOAuthEndPoint;
  private final String mClientId;
  private final String mClientSecret;
  private final String mIdentityDomain;

  /**
   * All eight parameters are plain strings stored in the order given, so two swapped arguments
   * still compile and are only caught at run time.
   */
  public MobileBackendConfig(String authType, String baseUrl, String mobileBackendID,
                             String anonToken, String oAuthEndPoint, String clientId,
                             String clientSecret, String identityDomain)
  {
    mAuthType = authType;
    mBaseUrl = baseUrl;
    mMobileBackendID = mobileBackendID;
    mAnonToken = anonToken;
    mOAuthEndPoint = oAuthEndPoint;
    mClientId = clientId;
    mClientSecret = clientSecret;
    mIdentityDomain = identityDomain;
  }

  public String getAuthType()
  {
    return mAuthType;
  }

  public String getBaseUrl()
  {
    return mBaseUrl;
  }

  public String getMobileBackendID()
  {
    return mMobileBackendID;
  }

  public String getAnonToken()
  {
    return mAnonToken;
  }

  public String getOAuthEndPoint()
  {
    return mOAuthEndPoint;
  }

  public String getClientId()
  {
    return mClientId;
  }

  public String getClientSecret()
  {
    return mClientSecret;
  }

  public String getIdentityDomain()
  {
    return mIdentityDomain;
  }
}
