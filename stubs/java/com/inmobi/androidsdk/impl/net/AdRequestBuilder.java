// Stand-in for the InMobi SDK's request body builder (a form-encoded POST body).
package com.inmobi.androidsdk.impl.net;

import com.inmobi.androidsdk.impl.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class AdRequestBuilder {
    static String buildRequest(UserInfo userInfo, AdRequest request) throws UnsupportedEncodingException {
        return "app=" + URLEncoder.encode(userInfo.appId, "UTF-8") + "&format=" + URLEncoder.encode(request.format, "UTF-8");
    }
}
