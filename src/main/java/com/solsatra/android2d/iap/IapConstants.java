package com.solsatra.android2d.iap;

/**
 * Shared constants for the IAP library; state and result codes overlap in value, for example
 * RESULT_CANCELLED and CODE_FOUR are both 4.
 */
public abstract interface IapConstants
{
  public static final int ERROR_NOT_READY = -4;
  public static final int ERROR_NO_NETWORK = -5;
  public static final int ERROR_CHECK_FAILED = -6;
  public static final int ERROR_LOCKED = -7;
  public static final String SMS_PREFS_FILE = "SMSPrefsFile";
  public static final int STATE_IDLE = 0;
  public static final int STATE_PENDING = 1;
  public static final int STATE_DONE = 2;
  public static final int STATE_FAILED = 3;
  public static final int RESULT_CANCELLED = 4;
  public static final int RESULT_TIMEOUT = 5;
  public static final String INAPP_TYPE = "INAPP";
  public static final String PROTOCOL_VERSION = "V009";
  public static final String FLAG_ON = "1";
  public static final boolean DEBUG_DEFAULT = false;
  public static final boolean SANDBOX_DEFAULT = false;
  public static final boolean FLAG_OFF = false;
  public static final String CONFIRM_URL = "http://confirmation.example/freemium/fm_profiles_shop_2d.php";
  public static final int CODE_ZERO = 0;
  public static final int CODE_ONE = 1;
  public static final int CODE_TWO = 2;
  public static final int CODE_THREE = 3;
  public static final int CODE_FOUR = 4;
  public static final int CODE_FIVE = 5;
  public static final int CODE_SIX = 6;
  public static final int CODE_SEVEN = 7;
  public static final int CODE_EIGHT = 8;
  public static final int CODE_NINE = 9;
  public static final int CODE_TEN = 10;
  public static final int CODE_ELEVEN = 11;
  public static final int CODE_TWELVE = 12;
  public static final int LEVEL_ONE = 1;
  public static final int LEVEL_TWO = 2;
  public static final int LEVEL_THREE = 3;
  public static final int LEVEL_FOUR = 4;
  public static final String COIN_TYPE = "Coin";
  public static final String CASH_TYPE = "Cash";
  public static final String GOOGLE_STORE = "google";
  public static final String HTTP_CHANNEL = "http_2d";
  public static final String SMS_CHANNEL = "sms_2d";
  public static final int CODE_MINUS_ONE = -1;
  public static final int CODE_MINUS_TWO = -2;
  public static final int CODE_MINUS_THREE = -3;
  /**
   * Preference keys indexed by position: IapLib uses 0 and 4 and 5 as flags, 1 for the unlock
   * code, 2 for the item index and 3 for profiles. Reordering this array changes which stored
   * value each index reads.
   */
  public static final String[] RMS_KEYS = { "rmsSMS", "Cm1zY2", "rmsPackageId", "rmsAvailableProfiles", "rmsRedeemUnlocked", "rmsItemUnlocked" };
}
