package com.solsatra.android.ANMP.GloftDT2A.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.solsatra.android.ANMP.GloftDT2A.R;
import com.solsatra.android.ANMP.GloftDT2A.Start;
import com.solsatra.android.ANMP.GloftDT2A.installer.stub.DataServer;
import com.solsatra.android.ANMP.GloftDT2A.installer.util.AssetListReader;
import com.solsatra.android.ANMP.GloftDT2A.installer.util.PackEntry;
import com.solsatra.android.wrapper.MidletTestRunner;
import com.solsatra.android.wrapper.ResourceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

/** The data installer against the stand-in data server, from Start as a launcher starts it. */
@RunWith(MidletTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi")
public class GameInstallerTest {
    static final String GAME = "com.solsatra.android.ANMP.GloftDT2A.S240x320.GloftDIT2";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File data;
    private DataServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GameInstaller.sbStarted = false;
        Start.candidates.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        data = tmp.newFolder("data");
        byte[] image = new byte[70000];
        new Random(7).nextBytes(image);
        write("240x320/img/a.bin", image);
        write("240x320/text.txt", "text".getBytes("UTF-8"));
        write("top.txt", "top".getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void write(String name, byte[] bytes) throws Exception {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private void startServer(int port) throws Exception {
        server = new DataServer(data, port);
        server.start();
        System.setProperty("installer.server", server.getUrl());
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until an activity is started; null after 10 s. */
    private Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** Runs the main looper until the installer shows the layout. */
    private void waitForLayout(GameInstaller installer, int layout) throws InterruptedException {
        for (int i = 0; i < 1000 && installer.currentLayout != layout; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(layout, installer.currentLayout);
    }

    /** Start as the launcher starts it; it hands a run without installed data to the installer. */
    private ActivityController<GameInstaller> startFromLauncher() throws InterruptedException {
        Robolectric.buildActivity(Start.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent intent = nextStarted();
        assertEquals(GameInstaller.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GameInstaller.class, intent).setup();
    }

    private File installed(String name) {
        return new File(Environment.getExternalStorageDirectory(), "gameloft/games/GloftDT2A/" + name);
    }

    @Test
    public void aPackListKeepsOfTheResolutionPacksOnlyThoseForThisScreen() throws Exception {
        File list = tmp.newFile("packs.lst");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(list))) {
            for (String pack : new String[] { "game\\480x800", "game\\240x320", "common" }) {
                out.writeUTF(pack);
                out.writeInt(1);
                out.writeInt(0);
                out.writeInt(4);
                out.writeLong(0);
                out.writeUTF(pack + "/a.bin");
                out.writeInt(0);
                out.writeUTF("");
            }
        }
        Start.currentSize = "240x320";
        Vector<?> entries = new AssetListReader(app).loadFromFile(list.getPath());
        assertEquals(2, entries.size());
        assertEquals("game\\240x320/a.bin", ((PackEntry) entries.get(0)).getFileName());
        assertEquals("common/a.bin", ((PackEntry) entries.get(1)).getFileName());
    }

    @Test
    public void installsTheServersPacksAndLaunchesTheGameThenASecondStartGoesStraightToIt() throws Exception {
        startServer(0);
        ActivityController<GameInstaller> installer = startFromLauncher();

        Intent game = nextStarted();
        assertEquals(GAME, game.getComponent().getClassName());
        assertTrue(GameInstaller.sbStarted);
        assertTrue(installer.get().isFinishing());
        for (String name : new String[] {"240x320/img/a.bin", "240x320/text.txt", "top.txt"}) {
            assertArrayEquals(name, Files.readAllBytes(new File(data, name).toPath()), Files.readAllBytes(installed(name).toPath()));
        }
        // The game reads the installed folder: text.txt is in no drawable or APK asset.
        ResourceHelper.setContext(app);
        assertEquals("text", new String(ResourceHelper.openAsset("/text.txt").readAllBytes(), "UTF-8"));

        // A new process: Start knows nothing, the installer finds the data without the server.
        server.stop();
        server = null;
        GameInstaller.sbStarted = false;
        installer = startFromLauncher();
        assertEquals(GAME, nextStarted().getComponent().getClassName());
        assertEquals(0, installer.get().currentLayout);
    }

    @Test
    public void withTheServerDownItShowsItsErrorScreenAndRetrySucceedsOnceTheServerIsUp() throws Exception {
        startServer(0);
        int port = Integer.parseInt(server.getUrl().replaceAll(".*:(\\d+)/", "$1"));
        server.stop();

        GameInstaller installer = startFromLauncher().get();
        waitForLayout(installer, R.layout.gi_layout_retry_update_version);
        assertEquals(Boolean.FALSE, GameInstaller.isReached);

        startServer(port);
        installer.findViewById(R.id.bt_ly_retry_update_yes).performClick();
        assertEquals(GAME, nextStarted().getComponent().getClassName());
        assertTrue(installed("240x320/img/a.bin").isFile());
    }

    @Test
    public void withoutANetworkItWaitsForOneAndGoesOnWhenItComes() throws Exception {
        startServer(0);
        setNetwork(-1);
        GameInstaller installer = startFromLauncher().get();
        waitForLayout(installer, R.layout.gi_layout_no_data_connection_found);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(GAME, nextStarted().getComponent().getClassName());
    }

    @Test
    public void withoutStorageItShowsTheSpaceScreenWithTheNeededSize() throws Exception {
        startServer(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GameInstaller installer = startFromLauncher().get();
        waitForLayout(installer, R.layout.gi_layout_sd_space_info);

        TextView text = (TextView) installer.findViewById(R.id.txSdSpaceText);
        assertNotNull(text);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("No storage"));
        installer.findViewById(R.id.bt_ly_sd_space_ok).performClick();
        assertTrue(installer.isFinishing());
    }

    @Test
    public void aDownloadCutOffShowsTheDownloadErrorAndRetryInstalls() throws Exception {
        startServer(0);
        server.setRate(20000);
        int port = Integer.parseInt(server.getUrl().replaceAll(".*:(\\d+)/", "$1"));
        GameInstaller installer = startFromLauncher().get();
        waitForLayout(installer, R.layout.gi_layout_download_files);
        server.stop();
        waitForLayout(installer, R.layout.gi_layout_download_files_error);

        startServer(port);
        installer.findViewById(R.id.bt_ly_download_files_error_yes).performClick();
        assertEquals(GAME, nextStarted().getComponent().getClassName());
        assertArrayEquals(Files.readAllBytes(new File(data, "240x320/img/a.bin").toPath()),
                Files.readAllBytes(installed("240x320/img/a.bin").toPath()));
    }

    @Test
    public void onACarrierNetworkItAsksFirstAndLaterQuitsWithoutDownloading() throws Exception {
        startServer(0);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        GameInstaller installer = startFromLauncher().get();
        waitForLayout(installer, R.layout.gi_layout_download_files_no_wifi_question);

        installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no).performClick();
        waitForLayout(installer, R.layout.gi_layout_download_anytime);
        installer.findViewById(R.id.bt_ly_download_anytime_ok).performClick();
        assertTrue(installer.isFinishing());
        assertTrue(!installed("240x320/img/a.bin").exists());
    }
}
