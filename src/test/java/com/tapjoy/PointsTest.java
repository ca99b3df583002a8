package com.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The points tasks (award, get, spend) against the stand-in server, and their failure reports. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    private TapjoyServerStub server;
    private Defaults points;

    @Before
    public void setUp() throws Exception {
        server = new TapjoyServerStub(0);
        System.setProperty("tapjoy.server.url", server.getUrl());
        AppInfo.init(RuntimeEnvironment.getApplication(), "app1", "user1");
        points = new Defaults();
        Defaults.awardPointsLog.lastFailure = null;
        Defaults.getPointsLog.lastFailure = null;
        Defaults.spendPointsLog.lastFailure = null;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("tapjoy.server.url");
    }

    @Test
    public void spendingMorePointsThanTheBalanceIsRefused() {
        server.setBalance("user1", 20);
        points.spendPoints = 30;
        new SpendPointsTask(points).run();
        assertEquals("Failed to spend points.", Defaults.spendPointsLog.lastFailure);
        assertEquals("Balance too low", points.message);
        assertEquals(20, points.tapPoints);
        assertEquals(20, server.getBalance("user1"));

        Defaults.spendPointsLog.lastFailure = null;
        points.spendPoints = 20;
        new SpendPointsTask(points).run();
        assertNull(Defaults.spendPointsLog.lastFailure);
        assertEquals(0, points.tapPoints);
    }

    @Test
    public void awardedPointsAreReadBack() {
        server.setBalance("user1", 5);
        points.awardPoints = 7;
        new AwardPointsTask(points).run();
        assertNull(Defaults.awardPointsLog.lastFailure);
        assertEquals(12, server.getBalance("user1"));

        Defaults other = new Defaults();
        new GetPointsTask(other).run();
        assertNull(Defaults.getPointsLog.lastFailure);
        assertEquals(12, other.tapPoints);
    }

    @Test
    public void anUnreachableServerIsReportedAsFailure() {
        server.stop();
        new GetPointsTask(points).run();
        assertEquals("Failed to retrieve points from server", Defaults.getPointsLog.lastFailure);
        assertEquals(-1, points.tapPoints);
    }
}
