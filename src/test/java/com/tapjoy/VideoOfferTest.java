package com.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A video offer is verified with the server, and only a verified one is reported as watched. */
@RunWith(RobolectricTestRunner.class)
public class VideoOfferTest {
    private TapjoyServerStub server;
    private ActivityController<TapjoyVideoView> controller;

    @Before
    public void setUp() throws Exception {
        server = new TapjoyServerStub(0);
        server.addVideo("v1", new byte[10], null);
        System.setProperty("tapjoy.server.url", server.getUrl());
        AppInfo.init(RuntimeEnvironment.getApplication(), "app1", "user1");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
        System.clearProperty("tapjoy.server.url");
    }

    private TapjoyVideoView play(String videoId) {
        VideoData video = new VideoData();
        video.videoId = videoId;
        video.verifyURL = server.getUrl() + "/videos/verify?video_id=" + videoId;
        video.localPath = "/nonexistent/" + videoId;
        TapjoyVideoView.currentVideo = video;
        controller = Robolectric.buildActivity(TapjoyVideoView.class).setup();
        return controller.get();
    }

    @Test
    public void aVerifiedVideoIsReportedWhenWatched() {
        TapjoyVideoView view = play("v1");
        new VideoVerifyTask(view).run();
        assertTrue(view.videoVerified);
        new CompletionReporter(view).run();
        assertEquals(Arrays.asList("v1"), server.getCompletedVideos());
    }

    @Test
    public void aVideoTheServerDoesNotKnowIsNotReported() {
        TapjoyVideoView view = play("v9");
        new VideoVerifyTask(view).run();
        assertFalse(view.videoVerified);
        new CompletionReporter(view).run();
        assertEquals(Collections.emptyList(), server.getCompletedVideos());
    }
}
