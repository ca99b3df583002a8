package com.inmobi.androidsdk.impl.net;

import android.util.Log;

import com.inmobi.androidsdk.ErrorCode;
import com.inmobi.androidsdk.impl.AdRequestException;
import com.inmobi.androidsdk.impl.AdResponse;
import com.inmobi.androidsdk.impl.SdkConfig;
import com.inmobi.androidsdk.impl.UserInfo;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Thread used by {@link AdRequestManager} to asynchronously fetch an ad.
 */
class AdFetchThread extends Thread {
    private final UserInfo userInfo;
    private final AdRequest request;
    private final AdResponseListener callback;
    final AdRequestManager manager;

    /**
     * Creates a new instance of the AdFetchThread
     * 
     * @param manager
     *            The request manager that is attempting to fetch an ad
     * @param userInfo
     *            The user information used to build the request
     * @param request
     *            The request to be used to fetch the ad
     * @param callback
     *            The listener to report status back to
     */
    AdFetchThread(AdRequestManager manager, UserInfo userInfo,
            AdRequest request, AdResponseListener callback) {
        super();
        this.manager = manager;
        this.userInfo = userInfo;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            String serverUrl = manager.determineRequestUrl(userInfo);
            if (SdkConfig.DEBUG) {
                Log.d("InMobiAndroidSDK_3.0.1", "Ad Serving URL: " + serverUrl);
            }

            String requestString = AdRequestBuilder.buildRequest(userInfo, request);
            // The request body is logged at verbose level only when DEBUG is on.
            if (SdkConfig.DEBUG) {
                Log.v("InMobiAndroidSDK_3.0.1", requestString);
            }

            // Fetch the ad, read in the response
            HttpURLConnection connection = manager.fetchData(serverUrl,
                    userInfo);
            // Order matters: the connection is opened, the request body is written, and only then
            // is the response read.
            manager.postData(connection, requestString);
            AdResponse response = manager.handleResponse(connection, userInfo);
            // Status 0 carries the parsed AdResponse, while status 1 carries an ErrorCode.
            callback.notifyResult(0, response);
        } catch (AdRequestException re) {
            if (SdkConfig.DEBUG) {
                Log.d("InMobiAndroidSDK_3.0.1", "Exception Retriving Ad", re);
            }
            // Only codes 100, 200 and 300 are mapped. Any other code leaves the switch without
            // calling the callback.
            switch (re.getCode()) {
            case 100:
                callback.notifyResult(1,
                        ErrorCode.NO_FILL);
                break;
            case 200:
                callback.notifyResult(1,
                        ErrorCode.INTERNAL_ERROR);
                break;
            case 300:
                callback.notifyResult(1,
                        ErrorCode.INVALID_REQUEST);
                break;
            }
        } catch (IOException ie) {
            if (SdkConfig.DEBUG) {
                Log.d("InMobiAndroidSDK_3.0.1", "Exception Retriving Ad", ie);
            }
            // Any I/O failure while connecting, posting or reading is reported as a network error.
            callback.notifyResult(1,
                    ErrorCode.NETWORK_ERROR);
        } catch (Exception e) {
            if (SdkConfig.DEBUG) {
                Log.d("InMobiAndroidSDK_3.0.1", "Exception Retriving Ad", e);
            }
            // Every other unexpected failure becomes an internal error, so the thread never ends
            // by throwing.
            callback.notifyResult(1,
                    ErrorCode.INTERNAL_ERROR);
        }
    }
}
