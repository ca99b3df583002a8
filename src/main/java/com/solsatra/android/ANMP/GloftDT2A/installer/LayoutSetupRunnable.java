/*
 * Runnable that switches the installer activity to a layout, records the previous and current
 * layout ids, then prepares that screen. For each known layout it adds the screen's buttons to the
 * installer's button collection and adjusts texts, progress bars and labels according to download
 * mode, network type, state and error flags. Afterwards every collected button gets the
 * installer's shared click listener and the launch callback is told of the new layout. Any
 * exception in this sequence moves the installer to state 21 instead.
 */
package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftDT2A.R;

import java.util.Iterator;

class LayoutSetupRunnable implements Runnable {

    /**
     * Layout resource id passed to setContentView and used to choose the setup branch below.
     */
    final int layoutId;
    final GameInstaller installer;
    /**
     * Passed only to the installer's two-argument getString lookups for labels and messages.
     */
    final Context context;

    LayoutSetupRunnable(GameInstaller setter, int layoutId, Context context) {

        super();
        this.installer = setter;
        this.layoutId = layoutId;
        this.context = context;
    }

    public void run() {
        try {
            // setContentView must come first so every findViewById below resolves against the new
            // layout.
            installer.setContentView(layoutId);
            // The old current layout is saved before being overwritten, keeping one step of
            // history.
            installer.previousLayout = installer.currentLayout;
            installer.currentLayout = layoutId;

            // Layouts without a case fall to default and only get listener wiring and the
            // callback.
            switch (layoutId) {
            case R.layout.gi_layout_download_files_cancel_question:

                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_files_cancel_question_yes));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_files_cancel_question_no));
                break;
            // Both download screens, with and without ads, share this setup.
            case R.layout.gi_layout_download_files:
            case R.layout.gi_layout_download_files_ads:
                // The progress bar max is the total size divided by 1024 plus one, matching
                // ProgressBarUpdater, which feeds downloadedSize/1024 plus an offset; e.g.
                // 2,048,000 gives 2000 + 1 = 2001.
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_files_cancel));

                ((ProgressBar) installer.findViewById(R.id.donloadProgressBar)).setMax((int) (installer.totalDownloadSize / 1024 + 1));

                ((TextView) installer.findViewById(R.id.txDownloading)).setVisibility(View.INVISIBLE);

                // The keep-on reminder text is set only when downloadMode is not 1 and networkType
                // is 1.
                if ((installer.downloadMode != 1) && (installer.networkType == 1)) {
                    TextView textview = (TextView) installer.findViewById(R.id.txMessageInfo);
                    // Shifting right by 20 divides by 1,048,576 and truncates, then one is added;
                    // e.g. 3,500,000 gives 3 + 1 = 4.
                    int tempEstimateBits = 1 + (GameInstaller.m_iRealRequiredSize >> 20);
                    textview.setText(installer.getFormattedString(R.string.DONT_TURN_OFF_YOUR_PHONE_WIFI, null, tempEstimateBits + ""));
                }

                break;
            case R.layout.gi_layout_download_files_error:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_files_error_yes));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_files_error_no));
                break;
            case R.layout.gi_layout_no_data_connection_found:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_no_data_connection_found_yes));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_no_data_connection_found_no));
                break;
            // Mode 1 relabels the no button and the message; modes 0 and 2 hide the no button,
            // show the waiting spinner and relabel yes; any other mode keeps the layout's own
            // texts.
            case R.layout.gi_layout_download_files_no_wifi_question:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_yes));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no));
                if (installer.downloadMode == 1) {

                    Button btn2 = (Button) installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no);
                    btn2.setText(installer.getString(R.string.LATER, context));


                    TextView textView = (TextView) installer.findViewById(R.id.txtDownloadNoWifiQ);
                    textView.setText(installer.getString(R.string.ERROR_NO_WIFI_DETECTED_MINIMAL, context));
                } else {
                    if (installer.downloadMode == 0) {

                        Button btn2 = (Button) installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no);
                        btn2.setText(installer.getString(R.string.USE_3G, context));
                        // The relabeled button is hidden but still in the collection, so it still
                        // receives the click listener below.
                        btn2.setVisibility(View.INVISIBLE);

                        ((ProgressBar) installer.findViewById(R.id.WaitingBar01)).setVisibility(View.VISIBLE);

                        Button btn3 = (Button) installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_yes);
                        btn3.setText(installer.getString(R.string.USE_WIFI, context));
                    } else if (installer.downloadMode == 2) {

                        Button btn2 = (Button) installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no);
                        btn2.setText(installer.getString(R.string.USE_3G_ORANGE_IL, context));

                        TextView textView = (TextView) installer.findViewById(R.id.txtDownloadNoWifiQ);
                        textView.setText(installer.getString(R.string.DOWNLOAD_FILES_NO_WIFI_QUESTION_3G_ORANGE_IL, context));
                        // Mode 2 also swaps the question text before hiding the button, unlike
                        // mode 0.
                        btn2.setVisibility(View.INVISIBLE);

                        ((ProgressBar) installer.findViewById(R.id.WaitingBar01)).setVisibility(View.VISIBLE);

                        Button btn3 = (Button) installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_yes);
                        btn3.setText(installer.getString(R.string.USE_WIFI, context));
                    }

                }
                break;
            case R.layout.gi_layout_download_files_question:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_files_question_yes));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_files_question_no));
                TextView text2 = (TextView) installer.findViewById(R.id.txtDownloadQ);
                // Same shift-by-20-plus-one estimate as on the download screen, inserted into the
                // question text.
                int tempEstimateBits = 1 + (GameInstaller.m_iRealRequiredSize >> 20);
                text2.setText(installer.getFormattedString(R.string.DOWNLOAD_FILES_QUESTION, null, tempEstimateBits + ""));
                break;
            case R.layout.gi_layout_confirm_3g:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_confirm_3g_yes));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_confirm_3g_no));
                // Only mode 2 replaces the question text with its carrier variant; other modes
                // keep the layout default.
                if (installer.downloadMode == 2) {
                    TextView text4 = (TextView) installer.findViewById(R.id.txtDownloadQ);
                    text4.setText(installer.getString(R.string.DOWNLOAD_FILES_THROUGH_CARRIER_QUESTION_3G_ORANGE_IL, context));

                }

                break;
            case R.layout.gi_layout_confirm_waiting_for_wifi:
                // Three buttons are collected here, unlike the two on most question screens.
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_confirm_waiting_for_wifi_retry));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_confirm_waiting_for_wifi_carrier));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_confirm_waiting_for_wifi_cancel));
                // In mode 2 both the carrier button label and the message switch to the mode 2
                // strings.
                if (installer.downloadMode == 2) {
                    Button btn = (Button) installer.findViewById(R.id.bt_ly_confirm_waiting_for_wifi_carrier);
                    btn.setText(installer.getString(R.string.USE_3G_ORANGE_IL, context));
                    TextView text4 = (TextView) installer.findViewById(R.id.txtDownloadQ);
                    text4.setText(installer.getString(R.string.ERROR_NO_WIFI_DETECTED_3G_ORANGE_IL, context));

                }
                break;
            case R.layout.gi_layout_confirm_update:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_confirm_update_yes));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_confirm_update_no));
                break;
            case R.layout.gi_layout_download_anytime:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_download_anytime_ok));                
                // Mode 1 and mode 2 each get their own message; other modes keep the layout
                // default.
                if (installer.downloadMode == 1) {
                    TextView text4 = (TextView) installer.findViewById(R.id.txDownloadAnytime);
                    text4.setText(installer.getString(R.string.DOWNLOAD_ANYTIME_MESSAGE_MINIMAL, context));
                } else {
                    if (installer.downloadMode == 2) {
                        TextView text4 = (TextView) installer.findViewById(R.id.txDownloadAnytime);
                        text4.setText(installer.getString(R.string.DOWNLOAD_ANYTIME_MESSAGE_3G_ORANGE_IL, context));
                    }
                }
                // Runs for every download mode, after the message text has been chosen.
                installer.onDownloadAnytimeShown();
                
                break;
            case R.layout.gi_layout_verifying_files:
                // This screen counts files, not bytes: the max is the number of fileList entries,
                // and no buttons are collected.
                ProgressBar pb = ((ProgressBar) installer.findViewById(R.id.donloadProgressBar));
                pb.setMax(installer.fileList.size());
                break;
            case R.layout.gi_layout_searching_for_wifi:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_searching_for_wifi_cancel));
                break;
            case R.layout.gi_layout_waiting_for_wifi:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_waiting_for_wifi_cancel));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_waiting_for_wifi_ok));
                // Mode 2 swaps the info text; the two buttons are collected in every mode.
                if (installer.downloadMode == 2) {
                    TextView text4 = (TextView) installer.findViewById(R.id.txMessageInfo);
                    text4.setText(installer.getString(R.string.ERROR_NO_WIFI_DETECTED_3G_ORANGE_IL, context));

                }
                break;
            case R.layout.gi_layout_retry_update_version:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_retry_update_yes));
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_retry_update_no));
                break;
            case R.layout.gi_layout_sd_space_info:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_sd_space_ok));
                // Error 0 is checked before error 1, so if both are set only the first message
                // shows.
                if (installer.hasError(0)) {
                    TextView textview = (TextView) installer.findViewById(R.id.txSdSpaceText);
                    textview.setText(installer.getFormattedString(R.string.NO_EXTERNAL_STORAGE_FOUND, null, "" + installer.requiredSpace));
                } else if (installer.hasError(1)) {
                    TextView textview = (TextView) installer.findViewById(R.id.txSdSpaceText);
                    // The shortfall is requiredSpace minus availableSpace; e.g. 500 required and
                    // 320 available shows 180.
                    textview.setText(installer.getFormattedString(R.string.NO_ENOUGH_SPACE_AVAILABLE, null, "" + (installer.requiredSpace - installer.availableSpace)));
                }
                break;
            case R.layout.gi_layout_success_downloaded:
                installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_success_downloaded_ok));
                // State 29 takes priority over waitingForLaunch: it only swaps the message, while
                // waiting hides the ok button and shows the spinner.
                if (installer.currentState == 29) {
                    TextView text4 = (TextView) installer.findViewById(R.id.txtMessageInfo);
                    text4.setText(installer.getString(R.string.STATE_NO_NEW_VERSION, context));
                } else if (installer.waitingForLaunch) {
                        ((Button) installer.findViewById(R.id.bt_ly_success_downloaded_ok)).setVisibility(View.INVISIBLE);
                        ((ProgressBar) installer.findViewById(R.id.WaitingBar01)).setVisibility(View.VISIBLE);
                    }
                break;
            case R.layout.gi_layout_license_info:
            	installer.getButtons().add((Button) installer.findViewById(R.id.bt_ly_license_info_ok));
            	TextView msgLicense = (TextView) installer.findViewById(R.id.txMessageLicense);
            	// Unlike the other getFormattedString calls, this one passes the explicit token
            	// {GAME_NAME} with the app name as its value.
            	msgLicense.setText(installer.getFormattedString(installer.licenseMessageId, "{GAME_NAME}", installer.getString(R.string.app_name)));
            	break;
            default:
            }

            // Listener wiring has its own try, so a null button here stops wiring the rest but
            // does not skip the callback.
            try {
                Iterator<Button> iterator = installer.getButtons().iterator();
                while (iterator.hasNext()) {
                    Button bt = iterator.next();
                    bt.setOnClickListener(installer.buttonClickListener);
                }
            } catch (Exception exception) {

            }
            // The callback hears of every layout change that got this far, after the buttons are
            // wired.
            installer.launchCallback.onStateChanged(layoutId);
        } catch (Exception exception) {
            // Any exception above, such as a failed view cast or a null view in a branch, lands
            // here; the callback is then not called.
            installer.setState(21);
        }
    }

}
