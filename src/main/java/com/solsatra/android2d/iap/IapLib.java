package com.solsatra.android2d.iap;

import android.app.Activity;
import android.util.Log;

import com.solsatra.android2d.iap.server.AppContext;
import com.solsatra.android2d.iap.server.BillingServerInfo;
import com.solsatra.android2d.iap.server.CatalogItem;
import com.solsatra.android2d.iap.server.Log2;
import com.solsatra.android2d.iap.server.ServerCatalog;
import com.solsatra.android2d.iap.server.SmsPrefs;

import java.util.Objects;

/**
 * Process-wide singleton; every public method is static and acts on INSTANCE. init must run first,
 * because most item lookups dereference inventory.
 */
public class IapLib
        implements IapConstants
{
    public static final int LIB_VERSION_CODE = 15637;
    private static final String TAG = "IAP-IAPLib";
    private static final IapLib INSTANCE = new IapLib();
    private static String version = "IAP.Version: 1010";
    BillingServerInfo inventory;
    boolean inventoryReady = true;
    private boolean storeEnabled = true;
    private String deviceSerial = "";
    private int resultCode = 0;
    private String appId = "";
    private String deviceKey = "";
    private int itemIndex = -1;
    private String unlockCode = "";
    private int errorCode = 0;
    private boolean unlockedFlag = false;
    private boolean unlockedSilent = false;
    private boolean itemUnlocked = false;
    private boolean redeemUnlocked = false;
    private boolean pendingUnlock = false;

    private IapLib() {}

    public static int countItems(String storeName) {
        return INSTANCE.inventory.getServerCatalog().getItems(storeName.toLowerCase()).size();
    }

    public static ServerCatalog getInventory() {
        return INSTANCE.inventory.getServerCatalog();
    }

    /**
     * Item indices are 1-based; an out-of-range index yields null rather than an exception.
     */
    public static String getItemName(int textIndex, String storeName) {
        String text = null;

        try
        {
            text = ((CatalogItem)INSTANCE.inventory.getServerCatalog().getItems(storeName.toLowerCase()).get(textIndex - 1)).getProduct().getName();
        }
        catch (IndexOutOfBoundsException localIndexOutOfBoundsException1)
        {
        }

        return text;
    }

    public static void setResult(int result)
    {
        INSTANCE.resultCode = result;

        Log.d("IAP-IAPLib", "result: " + result);
    }

    /**
     * refreshStatus runs before the unlock code is loaded. A 4-digit code from 1000 to 9999 is
     * generated and stored only when none was saved before.
     */
    public static void init(Activity activity, String appId)
    {
        AppContext.init(activity);
        INSTANCE.inventory = new BillingServerInfo();

        refreshStatus();
        INSTANCE.appId = appId;
        INSTANCE.deviceKey = AppContext.getDeviceKey();
        INSTANCE.deviceSerial = AppContext.getDeviceSerial();
        INSTANCE.storeEnabled = AppContext.isStoreEnabled();
        INSTANCE.unlockCode = loadUnlockCode();
        if (INSTANCE.unlockCode.equals(""))
        {
            Log2.log("IAP-IAPLib", "init: No previous unlock code, generate new one.");
            INSTANCE.unlockCode = AppContext.generateCode(1000, 9999);
            SmsPrefs.setPref(RMS_KEYS[1], INSTANCE.unlockCode);
        }
        if (version != null)
        {
            version = "" + version;
            Log2.log("IAP-IAPLib", version);
        }
        else
        {
            Log2.log("IAP-IAPLib", "IAP.Version Not Set");
        }
    }

    public static void setUnlockedFlag(boolean flag)
    {
        INSTANCE.unlockedFlag = flag;
    }

    public static String loadUnlockCode()
    {
        INSTANCE.unlockCode = SmsPrefs.getStoredText();
        return INSTANCE.unlockCode;
    }

    public static String getItemId(int indexOfItem, String type)
    {
        String storeItemId = null;
        try
        {
            storeItemId = ((CatalogItem)INSTANCE.inventory.getServerCatalog().getItems(type.toLowerCase()).get(indexOfItem - 1)).getProduct().getId();
        }
        catch (IndexOutOfBoundsException localIndexOutOfBoundsException1)
        {
        }
        return storeItemId;
    }

    public static void setErrorCode(int code)
    {
        INSTANCE.errorCode = code;
    }

    public static void setUnlockedSilent(boolean flag)
    {
        INSTANCE.unlockedSilent = flag;
    }

    public static String getAppId()
    {
        return INSTANCE.appId;
    }

    public static String getCashItemName(int indexOfCashItem)
    {
        return getItemName(indexOfCashItem, "Cash");
    }

    /**
     * resultCode is set to 1 (pending) before the lookup, and a bad index turns it into 3
     * (failed). The 1-based index is stored under RMS_KEYS[2] before the purchase starts.
     */
    public static void buyItem(int itemIndex, String type)
    {
        try
        {
            INSTANCE.resultCode = 1;
            CatalogItem item = (CatalogItem)INSTANCE.inventory.getServerCatalog().getItems(type.toLowerCase()).get(itemIndex - 1);

            INSTANCE.itemIndex = itemIndex;
            SmsPrefs.setPref(RMS_KEYS[2], String.valueOf(INSTANCE.itemIndex));
            item.getProduct().purchase(item.getPurchaseInfo());
        }
        catch (IndexOutOfBoundsException localIndexOutOfBoundsException)
        {
            INSTANCE.resultCode = 3;
        }
    }

    public static void setItemUnlocked(boolean flag)
    {
        INSTANCE.itemUnlocked = flag;
    }

    public static String getDeviceKey()
    {
        return INSTANCE.deviceKey;
    }

    public static String getCashItemId(int indexOfCashItem)
    {
        return getItemId(indexOfCashItem, "Cash");
    }

    public static String getItemDescription(int indexOfCashItem, String type)
    {
        String description = null;
        try
        {
            description = ((CatalogItem)INSTANCE.inventory.getServerCatalog().getItems(type.toLowerCase()).get(indexOfCashItem - 1)).getProduct().getDescription();
        }
        catch (IndexOutOfBoundsException localIndexOutOfBoundsException)
        {
        }
        return description;
    }

    public static void setRedeemUnlocked(boolean flag)
    {
        INSTANCE.redeemUnlocked = flag;
    }

    public static String getDeviceSerial()
    {
        return INSTANCE.deviceSerial;
    }

    public static void setPendingUnlock(boolean flag)
    {
        INSTANCE.pendingUnlock = flag;
    }

    public static void buyCashItem(int indexOfCashItem)
    {
        buyItem(indexOfCashItem, "Cash");
    }

    public static boolean isUnlockedFlag()
    {
        return INSTANCE.unlockedFlag;
    }

    /**
     * The unlock code is reloaded from storage on every call. An empty stored code always fails. A
     * match sets result 7 and rotates the code through cleanStatus.
     */
    public static boolean verifyCode(int inputCode)
    {
        boolean shouldCleanStatus = false;

        INSTANCE.unlockCode = loadUnlockCode();
        if ((INSTANCE.unlockCode != null) && (INSTANCE.unlockCode.length() > 0)) {
            shouldCleanStatus = AppContext.checkCode(String.valueOf(inputCode), INSTANCE.unlockCode);
        }
        Log2.log("IAP-IAPLib", "verifyRequest: inputCode: " + inputCode + " " + (shouldCleanStatus ? "Unlocked" : "Still Locked"));
        if (shouldCleanStatus) {
            setResult(7);
            cleanStatus();
        }
        return shouldCleanStatus;
    }

    public static String getCashItemDescription(int indexOfCashItem) {
        return getItemDescription(indexOfCashItem, "Cash");
    }

    public static boolean isUnlockedSilent() {
        return INSTANCE.unlockedSilent;
    }

    public static boolean isItemUnlocked() {
        return INSTANCE.itemUnlocked;
    }

    public static boolean isRedeemUnlocked() {
        return INSTANCE.redeemUnlocked;
    }

    public static boolean isPendingUnlock() {
        return INSTANCE.pendingUnlock;
    }

    public static boolean isReady() {
        return (INSTANCE.storeEnabled) && (INSTANCE.inventoryReady);
    }

    /**
     * The check runs on its own thread, and result 9 is set right away. The checker later
     * overwrites it with 10 or 11, so a caller may briefly see 9.
     */
    public static void startInventoryCheck() {
        setResult(9);
        new Thread(new UnlockChecker(Objects.requireNonNull(INSTANCE))).start();
    }

    public static int getItemIndex() {
        // -1 means not yet known; the stored index is read lazily only in that case.
        if (INSTANCE.itemIndex == -1) {
            INSTANCE.itemIndex = SmsPrefs.getStoredInt();
        }
        return INSTANCE.itemIndex;
    }

    /**
     * Re-buys the stored item index with the redeem flag already persisted as "1".
     */
    public static void redeem()
    {
        INSTANCE.redeemUnlocked = true;
        SmsPrefs.setPref(RMS_KEYS[4], FLAG_ON);
        buyCashItem(SmsPrefs.getStoredInt());
    }

    /**
     * Only the terminal results 3 and 7 are cleared to 0 on read; the others stay until
     * overwritten.
     */
    public static int consumeResult()
    {
        int rc = INSTANCE.resultCode;
        refreshStatus();
        if ((rc == 3) || (rc == 7)) {
            INSTANCE.resultCode = 0;
        }
        return rc;
    }

    /**
     * Clears the stored item index and profiles, then resets every flag and rotates the unlock
     * code.
     */
    public static void reset()
    {
        Log2.log("IAP-IAPLib", "reset: start");
        SmsPrefs.setPref(RMS_KEYS[2], "");
        SmsPrefs.setPref(RMS_KEYS[3], "");
        cleanStatus();
    }

    public static int getCashCount()
    {
        return countItems("Cash");
    }

    public static boolean refreshStatus()
    {
        INSTANCE.itemUnlocked = SmsPrefs.isFirstFlagSet();
        INSTANCE.redeemUnlocked = SmsPrefs.isSecondFlagSet();
        return (INSTANCE.itemUnlocked) || (INSTANCE.redeemUnlocked);
    }

    public static int getErrorCode()
    {
        return INSTANCE.errorCode;
    }

    public static boolean checkItemUnlockedSilently()
    {
        boolean result = SmsPrefs.isFifthFlagSet();
        Log2.log("IAP-IAPLib", "itemUnlockedSilent: " + (result ? "Unlocked" : "Still Locked"));
        if (result) {
            setResult(7);
            cleanStatus();
        }
        return result;
    }

    /**
     * Also generates and persists a new unlock code, so an old code can never verify twice. All
     * flag keys are written back as "0".
     */
    private static void cleanStatus()
    {
        Log2.log("IAP-IAPLib", "cleanStatus: start");
        INSTANCE.unlockedSilent = false;
        INSTANCE.unlockedFlag = false;
        INSTANCE.pendingUnlock = false;
        Log2.log("IAP-IAPLib", "clean: generate new unlock code.");
        INSTANCE.unlockCode = AppContext.generateCode(1000, 9999);
        SmsPrefs.setPref(RMS_KEYS[1], INSTANCE.unlockCode);
        INSTANCE.itemUnlocked = false;
        SmsPrefs.setPref(RMS_KEYS[0], "0");
        INSTANCE.redeemUnlocked = false;
        SmsPrefs.setPref(RMS_KEYS[4], "0");
        SmsPrefs.setPref(RMS_KEYS[5], "0");
    }
}
