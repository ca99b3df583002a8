package com.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video cache check and download against the stand-in server's video list. */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    private TapjoyServerStub server;
    private VideoCacheManager manager;
    private int started, errors;

    @Before
    public void setUp() throws Exception {
        server = new TapjoyServerStub(0);
        System.setProperty("tapjoy.server.url", server.getUrl());
        AppInfo.init(RuntimeEnvironment.getApplication(), "app1", "user1");
        manager = new VideoCacheManager(RuntimeEnvironment.getApplication(), new VideoCacheListener() {
            public void onStart() { started++; }
            public void onError(int error) { errors++; }
            public void onComplete() { }
        });
        new File(manager.videoDir).mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("tapjoy.server.url");
        TapjoyUtils.deleteRecursive(new File(manager.videoDir).getParentFile());
    }

    private File write(String name, int size) throws Exception {
        File file = new File(manager.videoDir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void aCompleteFilePassesTheCheckAndAShortOneFails() throws Exception {
        server.addVideo("v1", new byte[100], null);
        server.addVideo("v2", new byte[50], null);
        File complete = write("v1", 100);
        File partial = write("v2", 10);
        File stale = write("old", 5);

        new VideoCacheCheckTask(manager).run();

        assertTrue(manager.readyVideos.containsKey("v1"));
        assertEquals(complete.getAbsolutePath(), ((VideoData) manager.readyVideos.get("v1")).localPath);
        assertEquals("v1", RuntimeEnvironment.getApplication().getSharedPreferences("TapjoyVideoPrefs", Context.MODE_PRIVATE).getString("v1", null));
        assertEquals(1, started);
        assertTrue(manager.pendingVideos.containsKey("v2"));
        assertEquals(Arrays.asList("v2"), manager.pendingQueue);
        assertFalse(partial.exists());
        assertFalse(stale.exists());
    }

    @Test
    public void aPendingVideoIsDownloadedAndBecomesReady() throws Exception {
        server.addVideo("v2", new byte[50], null);
        new VideoCacheCheckTask(manager).run();
        assertEquals(0, started);

        VideoData video = (VideoData) manager.pendingVideos.get("v2");
        new VideoDownloadTask(manager, video.url).run();

        assertEquals(50, new File(manager.videoDir, "v2").length());
        assertTrue(manager.readyVideos.containsKey("v2"));
        assertTrue(manager.pendingQueue.isEmpty());
        assertEquals(1, started);
        assertEquals(0, errors);
    }

    @Test
    public void aFailingAssetMakesWayForTheNextOne() throws Exception {
        server.addVideo("v1", new byte[50], new byte[] { 1, 2, 3 });
        String missing = server.getUrl() + "/videos/thumbs/v0.png";
        manager.assetQueue.addElement(missing);
        manager.assetQueue.addElement(server.getUrl() + "/videos/thumbs/v1.png");

        new AssetDownloadTask(manager, missing).run();
        for (int i = 0; i < 500 && !manager.assetQueue.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(manager.assetQueue.isEmpty());
        assertEquals(3, new File(manager.assetDir, "v1").length());
    }
}
