// Stand-in for the InMobi SDK's fetch callback: status 0 carries an AdResponse, 1 an ErrorCode.
package com.inmobi.androidsdk.impl.net;

public interface AdResponseListener {
    void notifyResult(int status, Object result);
}
