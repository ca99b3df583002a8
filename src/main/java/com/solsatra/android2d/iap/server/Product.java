package com.solsatra.android2d.iap.server;

import com.solsatra.android2d.iap.IapConstants;
import com.solsatra.android2d.iap.IapLib;
import com.solsatra.android2d.iap.billings.BillingOption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The goods a catalog item sells, and their purchase. A purchase is confirmed by the purchase
 * server (CONFIRM_URL) on its own thread; only its answer "paid" unlocks the item: flag
 * RMS_KEYS[5] is set for IapLib.checkItemUnlockedSilently and the result becomes STATE_DONE.
 * Any other answer gives STATE_FAILED.
 */
public class Product implements IapConstants {
    private static final String TAG = "IAP-Product";
    private final String id;
    private final String name;
    private final String description;

    Product(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** purchaseInfo is the BillingOption to pay with (CatalogItem.getPurchaseInfo). */
    public void purchase(Object purchaseInfo) {
        final BillingOption option = (BillingOption) purchaseInfo;
        if (option == null) {
            Log2.error(TAG, "purchase: no billing option for " + id);
            IapLib.setResult(STATE_FAILED);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                confirm(option);
            }
        }).start();
    }

    private void confirm(BillingOption option) {
        HttpURLConnection connection = null;
        try {
            String form = "type=" + INAPP_TYPE + "&version=" + PROTOCOL_VERSION
                    + "&app=" + encode(IapLib.getAppId()) + "&device=" + encode(IapLib.getDeviceKey())
                    + "&serial=" + encode(IapLib.getDeviceSerial()) + "&item=" + encode(id)
                    + "&code=" + encode(option.getCode()) + "&amount=" + encode(option.getAmount())
                    + "&price=" + encode(option.getTitle()) + "&currency=" + encode(option.getCurrency());
            connection = (HttpURLConnection) new URL(AppContext.serverUrl(CONFIRM_URL)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(form.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            String answer = "";
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ItemReader reader = new ItemReader();
                InputStream in = connection.getInputStream();
                try {
                    reader.read(in);
                } finally {
                    in.close();
                }
                answer = reader.content.trim();
            }
            Log2.log(TAG, "purchase " + id + ": " + answer);
            if (answer.equals("paid")) {
                SmsPrefs.setPref(RMS_KEYS[5], FLAG_ON);
                IapLib.setUnlockedSilent(true);
                IapLib.setResult(STATE_DONE);
            } else {
                IapLib.setResult(STATE_FAILED);
            }
        } catch (IOException e) {
            Log2.error(TAG, "purchase: " + e);
            IapLib.setErrorCode(ERROR_NO_NETWORK);
            IapLib.setResult(STATE_FAILED);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode((value == null) ? "" : value, "UTF-8");
    }
}
