package com.solsatra.android.ANMP.GloftDT2A.installer;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.solsatra.android.ANMP.GloftDT2A.R;
import com.solsatra.android.ANMP.GloftDT2A.common.DeviceUtils;
import com.solsatra.android.ANMP.GloftDT2A.common.HttpFetcher;
import com.solsatra.android.ANMP.GloftDT2A.installer.util.AssetListReader;
import com.solsatra.android.ANMP.GloftDT2A.installer.util.PackEntry;
import com.solsatra.android.ANMP.GloftDT2A.installer.util.ServerConfig;
import com.solsatra.android.ANMP.GloftDT2A.launcher.GameLauncher;
import com.solsatra.android.ANMP.GloftDT2A.launcher.LaunchCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * The data installer activity: checks the game's data, downloads the missing packs from the data
 * server and then launches the game through the launch callback.
 */
public class GameInstaller extends Activity {
    /** True once the game's data is installed; Start sends a first run here while it is false. */
    public static boolean sbStarted;
    public static Boolean isReached = null;
    public static String mPreferencesName = "GameInstallerPrefs";
    public static int m_iRealRequiredSize = 0;
    public static HttpFetcher m_pDownloader = null;

    /** The pack list on the server and, once the data is installed, in the data folder. */
    public static final String PACK_LIST = "packs.lst";
    /** The packs on the server, by name. */
    public static final String PACK_PATH = "pack/";

    static final int STATE_CHECK_DATA = 0;
    static final int STATE_CHECK_CONNECTION = 1;
    static final int STATE_NO_CONNECTION = 2;
    static final int STATE_READ_PACK_LIST = 3;
    static final int STATE_SERVER_UNREACHABLE = 4;
    static final int STATE_NO_SPACE = 5;
    static final int STATE_WIFI_ENABLED = 6;
    static final int STATE_ASK_NETWORK = 7;
    static final int STATE_WAITING_FOR_WIFI = 8;
    static final int STATE_DOWNLOAD = 9;
    static final int STATE_CANCEL_QUESTION = 10;
    static final int STATE_DOWNLOAD_FAILED = 11;
    static final int STATE_DOWNLOAD_LATER = 12;
    static final int STATE_SUCCESS = 13;
    static final int STATE_LAUNCH = 14;
    static final int STATE_QUIT = 15;
    static final int STATE_VERIFYING = 20;
    static final int STATE_LAYOUT_FAILED = 21;
    static final int STATE_NO_NEW_VERSION = 29;

    static final int ERROR_NO_STORAGE = 0;
    static final int ERROR_NO_SPACE = 1;

    Boolean connectivityInitialized = Boolean.FALSE;
    Boolean ignoreNextWifiEvent = Boolean.FALSE;
    int currentState = -1;
    int previousState = -1;
    int previousLayout = 0;
    int currentLayout = 0;
    int downloadMode = 1;
    int networkType = -1;
    int progressOffset = 0;
    int licenseMessageId = 0;
    long totalDownloadSize = 0;
    long downloadedSize = 0;
    long requiredSpace = 0;
    long availableSpace = 0;
    boolean waitingForLaunch = false;
    Vector fileList = new Vector();
    LaunchCallback launchCallback;

    private final List<Button> buttons = new ArrayList<Button>();
    private int errors = 0;
    private String serverUrl;
    private File dataDir;
    private ConnectivityReceiver connectivityReceiver;
    private WifiStateReceiver wifiReceiver;

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            onButton(view.getId());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceUtils.setContext(getApplicationContext());
        launchCallback = new GameLauncher();
        downloadMode = getResources().getInteger(R.integer.gi_download_mode);
        serverUrl = System.getProperty("installer.server", getString(R.string.gi_data_server_url));
        if (!serverUrl.endsWith("/")) {
            serverUrl += "/";
        }
        dataDir = new File(Environment.getExternalStorageDirectory(), "gameloft/games/GloftDT2A");

        // Both broadcasts are sticky: the first connectivity one only records the network, and
        // the Wi-Fi one delivered on registration is skipped.
        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ignoreNextWifiEvent = Boolean.TRUE;
        wifiReceiver = new WifiStateReceiver(this);
        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        setState(STATE_CHECK_DATA);
    }

    @Override
    protected void onDestroy() {
        unregisterReceivers();
        if (m_pDownloader != null && !sbStarted) {
            new DownloaderShutdownThread(this).start();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && currentState == STATE_DOWNLOAD) {
            setState(STATE_CANCEL_QUESTION);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    List<Button> getButtons() {
        return buttons;
    }

    boolean hasError(int error) {
        return (errors & (1 << error)) != 0;
    }

    /**
     * The string with the placeholder key (by default "{SIZE}") replaced by the value.
     */
    String getFormattedString(int id, String key, String value) {
        return getString(id).replace(key == null ? "{SIZE}" : key, value);
    }

    boolean hasConnectivityChanged(Context context) {
        return activeNetworkType(context) != networkType;
    }

    void onConnectivityChanged() {
        networkType = activeNetworkType(this);
        if (currentState == STATE_NO_CONNECTION && networkType != -1) {
            setState(STATE_CHECK_CONNECTION);
        }
    }

    /**
     * Once the player has been told the data can be downloaded later, no network change matters.
     */
    void onDownloadAnytimeShown() {
        unregisterReceivers();
    }

    /**
     * Moves the installer to a state; the screens are set on the UI thread and the network and
     * file work runs on a thread of its own.
     */
    void setState(int state) {
        previousState = currentState;
        currentState = state;
        switch (state) {
        case STATE_CHECK_DATA:
        case STATE_READ_PACK_LIST:
        case STATE_DOWNLOAD:
        case STATE_VERIFYING:
            startWork(state);
            break;
        case STATE_CHECK_CONNECTION:
            networkType = activeNetworkType(this);
            setState(networkType == -1 ? STATE_NO_CONNECTION : STATE_READ_PACK_LIST);
            break;
        case STATE_NO_CONNECTION:
            setLayout(R.layout.gi_layout_no_data_connection_found);
            break;
        case STATE_SERVER_UNREACHABLE:
            setLayout(R.layout.gi_layout_retry_update_version);
            break;
        case STATE_NO_SPACE:
            setLayout(R.layout.gi_layout_sd_space_info);
            break;
        case STATE_ASK_NETWORK:
            setLayout(R.layout.gi_layout_download_files_no_wifi_question);
            break;
        case STATE_WAITING_FOR_WIFI:
            setLayout(R.layout.gi_layout_searching_for_wifi);
            break;
        case STATE_WIFI_ENABLED:
            networkType = ConnectivityManager.TYPE_WIFI;
            if (previousState == STATE_ASK_NETWORK || previousState == STATE_WAITING_FOR_WIFI) {
                setState(STATE_DOWNLOAD);
            } else {
                currentState = previousState;
            }
            break;
        case STATE_CANCEL_QUESTION:
            setLayout(R.layout.gi_layout_download_files_cancel_question);
            break;
        case STATE_DOWNLOAD_FAILED:
            setLayout(R.layout.gi_layout_download_files_error);
            break;
        case STATE_DOWNLOAD_LATER:
            setLayout(R.layout.gi_layout_download_anytime);
            break;
        case STATE_SUCCESS:
            ServerConfig.ping("&action=Installed");
            ServerConfig.sendReferrer();
            waitingForLaunch = true;
            setLayout(R.layout.gi_layout_success_downloaded);
            runOnUiThread(new DownloadToastShower(this, getString(R.string.gi_success), null));
            setState(STATE_LAUNCH);
            break;
        case STATE_LAUNCH:
            launchGame();
            break;
        case STATE_LAYOUT_FAILED:
        case STATE_QUIT:
            finish();
            break;
        default:
        }
    }

    void onButton(int id) {
        switch (id) {
        case R.id.bt_ly_no_data_connection_found_yes:
        case R.id.bt_ly_download_files_error_yes:
            setState(STATE_CHECK_CONNECTION);
            break;
        case R.id.bt_ly_retry_update_yes:
            setState(STATE_READ_PACK_LIST);
            break;
        case R.id.bt_ly_download_files_cancel:
            setState(STATE_CANCEL_QUESTION);
            break;
        case R.id.bt_ly_download_files_cancel_question_yes:
            new DownloaderStopThread(this).start();
            setState(STATE_QUIT);
            break;
        case R.id.bt_ly_download_files_cancel_question_no:
            // The download goes on; only its screen comes back.
            currentState = STATE_DOWNLOAD;
            setLayout(R.layout.gi_layout_download_files);
            break;
        case R.id.bt_ly_download_files_no_wifi_question_yes:
            if (downloadMode == 1) {
                setState(STATE_DOWNLOAD);
            } else {
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
                setState(STATE_WAITING_FOR_WIFI);
            }
            break;
        case R.id.bt_ly_download_files_no_wifi_question_no:
        case R.id.bt_ly_searching_for_wifi_cancel:
            setState(STATE_DOWNLOAD_LATER);
            break;
        case R.id.bt_ly_success_downloaded_ok:
            setState(STATE_LAUNCH);
            break;
        default:
            setState(STATE_QUIT);
        }
    }

    void setLayout(final int layoutId) {
        runOnUiThread(new Runnable() {
            public void run() {
                buttons.clear();
            }
        });
        runOnUiThread(new LayoutSetupRunnable(this, layoutId, this));
    }

    /**
     * The game is started through the launch callback, which hands over to Start: sbStarted is
     * set first, so Start goes on to the game activity instead of coming back here.
     */
    private void launchGame() {
        runOnUiThread(new Runnable() {
            public void run() {
                sbStarted = true;
                launchCallback.init(GameInstaller.this);
                finish();
            }
        });
    }

    private void unregisterReceivers() {
        try {
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }
            if (wifiReceiver != null) {
                unregisterReceiver(wifiReceiver);
            }
        } catch (Exception e) {
        }
        connectivityReceiver = null;
        wifiReceiver = null;
    }

    private static int activeNetworkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? info.getType() : -1;
    }

    private void startWork(final int state) {
        new Thread() {
            public void run() {
                doWork(state);
            }
        }.start();
    }

    private void doWork(int state) {
        switch (state) {
        case STATE_CHECK_DATA:
            setState(isDataInPlace() ? STATE_LAUNCH : STATE_CHECK_CONNECTION);
            break;
        case STATE_READ_PACK_LIST:
            setState(readPackList());
            break;
        case STATE_DOWNLOAD:
            setLayout(R.layout.gi_layout_download_files);
            try {
                downloadPacks();
                setState(STATE_VERIFYING);
            } catch (IOException e) {
                // A stop asked by the player is no failure.
                if (!m_pDownloader.isStopped()) {
                    setState(STATE_DOWNLOAD_FAILED);
                }
            }
            break;
        case STATE_VERIFYING:
            setLayout(R.layout.gi_layout_verifying_files);
            setState(verifyFiles() ? STATE_SUCCESS : STATE_DOWNLOAD_FAILED);
            break;
        default:
        }
    }

    /**
     * The data is in place when the installed pack list is there and each of its files has its
     * size.
     */
    private boolean isDataInPlace() {
        File list = new File(dataDir, PACK_LIST);
        if (!list.isFile()) {
            return false;
        }
        try {
            Vector entries = new AssetListReader(this).loadFromFile(list.getPath());
            for (int i = 0; i < entries.size(); i++) {
                PackEntry entry = (PackEntry) entries.elementAt(i);
                if (new File(dataDir, entry.getFileName()).length() != entry.getSize()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the pack list from the data server and checks the space for it; returns the next
     * state.
     */
    private int readPackList() {
        isReached = null;
        ReachabilityChecker checker = new ReachabilityChecker(this, serverUrl + PACK_LIST);
        checker.start();
        try {
            checker.join();
        } catch (InterruptedException e) {
        }
        if (isReached != Boolean.TRUE) {
            return STATE_SERVER_UNREACHABLE;
        }

        errors = 0;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || (!dataDir.isDirectory() && !dataDir.mkdirs())) {
            errors |= 1 << ERROR_NO_STORAGE;
            return STATE_NO_SPACE;
        }

        File list = new File(dataDir, PACK_LIST + ".new");
        try {
            byte[] data = new HttpFetcher().get(serverUrl + PACK_LIST);
            OutputStream out = new FileOutputStream(list);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            fileList = new AssetListReader(this).loadFromFile(list.getPath());
        } catch (Exception e) {
            return STATE_SERVER_UNREACHABLE;
        }

        long total = 0;
        long required = 0;
        Map<String, Long> packSizes = new LinkedHashMap<String, Long>();
        for (int i = 0; i < fileList.size(); i++) {
            PackEntry entry = (PackEntry) fileList.elementAt(i);
            long end = entry.getPosition() + entry.getSize();
            Long size = packSizes.get(entry.getArchiveName());
            if (size == null || size.longValue() < end) {
                packSizes.put(entry.getArchiveName(), Long.valueOf(end));
            }
            required += entry.getSize();
        }
        for (Long size : packSizes.values()) {
            total += size.longValue();
        }
        totalDownloadSize = total;
        m_iRealRequiredSize = (int) required;
        requiredSpace = required;
        availableSpace = dataDir.getUsableSpace();
        if (availableSpace < requiredSpace) {
            errors |= 1 << ERROR_NO_SPACE;
            return STATE_NO_SPACE;
        }
        return networkType == ConnectivityManager.TYPE_WIFI ? STATE_DOWNLOAD : STATE_ASK_NETWORK;
    }

    /**
     * Downloads each pack of the list and stores its files in the data folder, as the pack's
     * bytes arrive.
     */
    private void downloadPacks() throws IOException {
        m_pDownloader = new HttpFetcher();
        downloadedSize = 0;
        progressOffset = 0;
        Map<String, List<PackEntry>> packs = new LinkedHashMap<String, List<PackEntry>>();
        for (int i = 0; i < fileList.size(); i++) {
            PackEntry entry = (PackEntry) fileList.elementAt(i);
            if (!packs.containsKey(entry.getArchiveName())) {
                packs.put(entry.getArchiveName(), new ArrayList<PackEntry>());
            }
            packs.get(entry.getArchiveName()).add(entry);
        }

        byte[] buffer = new byte[16384];
        for (Map.Entry<String, List<PackEntry>> pack : packs.entrySet()) {
            List<PackEntry> entries = pack.getValue();
            java.util.Collections.sort(entries, new java.util.Comparator<PackEntry>() {
                public int compare(PackEntry a, PackEntry b) {
                    return Long.compare(a.getPosition(), b.getPosition());
                }
            });
            InputStream in = m_pDownloader.open(serverUrl + PACK_PATH + URLEncoder.encode(pack.getKey(), "UTF-8"));
            try {
                long position = 0;
                for (PackEntry entry : entries) {
                    copy(in, null, entry.getPosition() - position, buffer);
                    File file = new File(dataDir, entry.getFileName());
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        copy(in, out, entry.getSize(), buffer);
                    } finally {
                        out.close();
                    }
                    position = entry.getPosition() + entry.getSize();
                }
            } finally {
                in.close();
            }
        }
        m_pDownloader.busy = false;
    }

    /**
     * Moves count bytes from the pack to out (or skips them when out is null), showing progress.
     */
    private void copy(InputStream in, OutputStream out, long count, byte[] buffer) throws IOException {
        while (count > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (n < 0) {
                throw new IOException("pack ends early");
            }
            if (out != null) {
                out.write(buffer, 0, n);
            }
            count -= n;
            downloadedSize += n;
            runOnUiThread(new ProgressBarUpdater(this));
            runOnUiThread(new DownloadTextUpdater(this, getString(R.string.gi_downloaded,
                    (int) (downloadedSize / 1024), (int) (totalDownloadSize / 1024))));
        }
    }

    /**
     * Checks each stored file against the list's checksum (CRC32) and hash (MD5); a bad file is
     * deleted. When all are good the list is kept as the installed one.
     */
    private boolean verifyFiles() {
        progressOffset = 0;
        boolean good = true;
        byte[] buffer = new byte[16384];
        for (int i = 0; i < fileList.size(); i++) {
            PackEntry entry = (PackEntry) fileList.elementAt(i);
            File file = new File(dataDir, entry.getFileName());
            try {
                CRC32 crc = new CRC32();
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                InputStream in = new FileInputStream(file);
                try {
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        crc.update(buffer, 0, n);
                        md5.update(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                StringBuilder hash = new StringBuilder();
                for (byte b : md5.digest()) {
                    hash.append(String.format("%02x", b & 0xff));
                }
                if (file.length() != entry.getSize() || (int) crc.getValue() != entry.getChecksum()
                        || !hash.toString().equalsIgnoreCase(entry.getHash())) {
                    file.delete();
                    good = false;
                }
            } catch (Exception e) {
                good = false;
            }
            progressOffset++;
            runOnUiThread(new ProgressBarUpdater(this));
        }
        return good && new File(dataDir, PACK_LIST + ".new").renameTo(new File(dataDir, PACK_LIST));
    }
}
