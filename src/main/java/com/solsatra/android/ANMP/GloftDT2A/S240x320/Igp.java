package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import android.content.Context;
import android.content.Intent;

import com.solsatra.android.ANMP.GloftDT2A.AdBannerManager;
import com.solsatra.android.ANMP.GloftDT2A.IGPActivity;
import com.solsatra.android.wrapper.ResourceHelper;

/**
 * The game's entry to the promotion page ("more games"). On Android the page is IGPActivity,
 * which takes its language as the int extra "language" (an index into its language codes; one
 * it does not have falls back to English).
 */
final class Igp {

    /** Opens the promotion page in the game's language; the page shows its own loading text. */
    static void enter(String title, int language) {
        // the page's codes are the ad list's (EN, FR, DE, IT, SP, JP, KR, CN, BR)
        IGPActivity.language = AdBannerManager.listLanguage(language);
        show();
    }

    /** Opens the promotion page again in the language it was last entered with. */
    static void show() {
        Context context = ResourceHelper.getContext();
        context.startActivity(new Intent(context, IGPActivity.class)
                .putExtra("language", IGPActivity.language));
    }

    /** True when the app declares the promotion page, so the menu can offer it. */
    static boolean isAvailable() {
        Context context = ResourceHelper.getContext();
        return new Intent(context, IGPActivity.class).resolveActivity(context.getPackageManager()) != null;
    }
}
