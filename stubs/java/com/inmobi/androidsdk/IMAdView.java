// Stand-in for the InMobi banner view: fetches a banner through the in-tree AdFetchThread (via
// the AdRequestManager stand-in, which asks the local ad stand-in server), shows its text and
// reports loaded or failed; a new banner flips in (the in-tree RotateX3DAnimation) and is counted
// with a PingThread to its impression URL.
package com.inmobi.androidsdk;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inmobi.androidsdk.impl.AdResponse;
import com.inmobi.androidsdk.impl.UserInfo;
import com.inmobi.androidsdk.impl.animation.RotateX3DAnimation;
import com.inmobi.androidsdk.impl.net.AdRequest;
import com.inmobi.androidsdk.impl.net.AdRequestManager;
import com.inmobi.androidsdk.impl.net.AdResponseListener;

public class IMAdView extends RelativeLayout {
    private final AdRequestManager manager = new AdRequestManager();
    private final TextView content;

    public IMAdView(Context context) {
        super(context);
        content = new TextView(context);
        addView(content);
    }

    /** Requests a banner; the listener hears the result on the UI thread. */
    public void a(final i listener) {
        manager.asyncRequestAd(new UserInfo(getContext()), new AdRequest(), new AdResponseListener() {
            @Override
            public void notifyResult(final int status, final Object result) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            AdResponse response = (AdResponse) result;
                            content.setText(response.markup);
                            // A new banner flips in about its horizontal axis.
                            RotateX3DAnimation flip = new RotateX3DAnimation(90, 0, getWidth() / 2f, getHeight() / 2f, 0, false);
                            flip.setDuration(500);
                            content.startAnimation(flip);
                            if (response.impressionUrl != null) {
                                manager.asyncPing(response.impressionUrl);
                            }
                            listener.a(IMAdView.this);
                        } else {
                            listener.a(IMAdView.this, new l((ErrorCode) result));
                        }
                    }
                });
            }
        });
    }
}
