/*
 * Asks the ad server whether a free-cash offer is waiting. It fills the freecash URL template with
 * language, game code, device id, device name, firmware and game version, then fetches it. The
 * reply is stored in owner.pendingOffer, and hasPendingOffer is set to match.
 */
package com.solsatra.android.ANMP.GloftDT2A;

import com.solsatra.android.ANMP.GloftDT2A.common.DeviceIdProvider;

class ConfigFetchTask implements Runnable {
    final AdBannerManager owner;

    ConfigFetchTask(AdBannerManager manager) {
        this.owner = manager;
    }

    @Override
    public void run() {
        String uid = DeviceIdProvider.getDeviceId();
        // Empty rather than null, because String.replace throws on a null replacement.
        if (uid == null) {
            uid = "";
        }
        String maker = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String firmware = android.os.Build.VERSION.RELEASE;

        owner.cachedFreecashUrl = owner.adServerFreecashUrl.replace("LANGUAGE", owner.supportedLanguages[owner.lastRewardAmount]);
        owner.cachedFreecashUrl = owner.cachedFreecashUrl.replace("GAME_CODE", owner.gameCode);
        owner.cachedFreecashUrl = owner.cachedFreecashUrl.replace("UDID", uid);
        owner.cachedFreecashUrl = owner.cachedFreecashUrl.replace("DEVICE_NAME", maker + "_" + model);
        owner.cachedFreecashUrl = owner.cachedFreecashUrl.replace("FIRMWARE", firmware);
        owner.cachedFreecashUrl = owner.cachedFreecashUrl.replace("GAMEVERSION", owner.sdkVersion);
        // Removes every space, so the device name and firmware cannot leave spaces in the URL.
        owner.cachedFreecashUrl = owner.cachedFreecashUrl.replaceAll(" ", "");

        String response = owner.fetchUrl(owner.cachedFreecashUrl);
        // Cleared before the check, so an earlier offer does not outlive this fetch.
        owner.pendingOffer = null;

        // null, empty and "0" all mean no offer; any other reply, such as "1", is kept as the
        // offer.
        if (response == null || response.equals("") || response.equals("0")) {
            owner.hasPendingOffer = false;
            owner.pendingOffer = null;
        } else {
            owner.hasPendingOffer = true;
            owner.pendingOffer = response;
        }
    }
}
