package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import android.content.Context;
import android.content.Intent;

import com.solsatra.android.ANMP.GloftDT2A.IGPActivity;
import com.solsatra.android.wrapper.ResourceHelper;

/**
 * The game's entry to the promotion page ("more games"). On Android the page is IGPActivity,
 * which takes its language as the int extra "language" (an index into its language codes; one
 * it does not have falls back to English).
 */
final class Igp {

    /**
     * The page's index (IGPActivity.languageCodes: EN, FR, DE, IT, SP, JP, KR, CN, BR) for each of
     * the game's languages (GameScreen's langCodes: EN, DE, FR, ES, IT, BR, PT, TR, RU, PL, ZH);
     * -1 where the page has none, which it shows in English.
     */
    private static final int[] PAGE_LANGUAGES = { 0, 2, 1, 4, 3, 8, -1, -1, -1, -1, 7 };

    /** Opens the promotion page in the game's language; the page shows its own loading text. */
    static void enter(String title, int language) {
        IGPActivity.language = language >= 0 && language < PAGE_LANGUAGES.length ? PAGE_LANGUAGES[language] : -1;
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
