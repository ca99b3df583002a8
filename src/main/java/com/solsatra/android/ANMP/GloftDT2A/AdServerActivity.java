package com.solsatra.android.ANMP.GloftDT2A;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The ad screen: buttons to show ads, hide ads and ask for free cash above the banner container.
 * Loading starts when it opens, in the language of the extra "language".
 */
public class AdServerActivity extends Activity {
    AdBannerManager adManager;
    ViewGroup container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(button(R.string.ads_show, new AdServerFirstClickListener(this)));
        root.addView(button(R.string.ads_hide, new AdServerSecondClickListener(this)));
        root.addView(button(R.string.ads_free_cash, new FreeCashClickListener(this)));
        container = new RelativeLayout(this);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        adManager = new AdBannerManager(this);
        adManager.initAdViews(container);
        adManager.loadAds(getIntent().getIntExtra("language", 0));
    }

    private Button button(int text, android.view.View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
