package com.solsatra.android2d.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solsatra.android2d.iap.server.AppContext;
import com.solsatra.android2d.iap.server.SmsPrefs;
import com.solsatra.android2d.iap.stub.BillingServerStub;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** IapLib against the billing stand-in on localhost. */
@RunWith(RobolectricTestRunner.class)
public class IapLibTest {
    private static final String CATALOG = "<catalog id=\"DT2A\" key=\"k1\" title=\"Shop\">"
            + "<list name=\"cash\"><item id=\"cash_100\" name=\"100 Cash\" description=\"A bag of cash\" method=\"http_2d\">"
            + "<option method=\"http_2d\" type=\"INAPP\" title=\"0.99\" currency=\"USD\" description=\"100 Cash\""
            + " amount=\"100\" code=\"C100\" extra=\"\"/></item></list></catalog>";
    private BillingServerStub server;

    @After
    public void tearDown() {
        System.clearProperty(AppContext.SERVER_URL_PROPERTY);
        if (server != null) {
            server.stop();
        }
    }

    private void start(BillingServerStub stub) {
        server = stub;
        System.setProperty(AppContext.SERVER_URL_PROPERTY, stub.getUrl());
        IapLib.init(Robolectric.buildActivity(Activity.class).setup().get(), "DT2A");
    }

    /** Polls the result until it leaves the given pending state. */
    private static int resultAfter(int pending) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int rc;
        while ((rc = IapLib.consumeResult()) == pending && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return rc;
    }

    private static int checkCatalog() throws InterruptedException {
        IapLib.startInventoryCheck();
        return resultAfter(9);
    }

    @Test
    public void catalogCheckIsReadyWithItemsLockedWhenEmptyAndFailsWhenServerDown() throws Exception {
        start(new BillingServerStub(CATALOG));
        assertEquals(10, checkCatalog());
        assertTrue(IapLib.isReady());
        assertEquals(1, IapLib.getCashCount());
        assertEquals("100 Cash", IapLib.getCashItemName(1));
        assertEquals("C100", IapLib.getInventory().getItem("cash_100").getOption("http_2d").getCode());
        server.stop();

        start(new BillingServerStub("<catalog id=\"DT2A\" key=\"k1\" title=\"Shop\"><list name=\"cash\"/></catalog>"));
        assertEquals(11, checkCatalog());
        assertEquals(IapConstants.ERROR_LOCKED, IapLib.getErrorCode());
        assertFalse(IapLib.isReady());
        server.stop();

        start(new BillingServerStub(CATALOG.replace("\"cash\"", "\"Coin\"")));
        assertEquals(10, checkCatalog());
        assertEquals(0, IapLib.getCashCount());
        assertEquals("cash_100", IapLib.getItemId(1, "Coin"));
        server.stop();

        assertEquals(11, checkCatalog());
        assertEquals(IapConstants.ERROR_CHECK_FAILED, IapLib.getErrorCode());
    }

    @Test
    public void purchaseIsRefusedUnpaidAndAcceptedOnlyWhenPaid() throws Exception {
        start(new BillingServerStub(CATALOG));
        assertEquals(10, checkCatalog());
        IapLib.buyCashItem(1);
        assertEquals(IapConstants.STATE_FAILED, resultAfter(1));
        assertFalse(IapLib.checkItemUnlockedSilently());
        assertEquals(1, IapLib.getItemIndex());
        server.stop();

        start(new BillingServerStub(CATALOG) {
            @Override
            protected boolean isPaid(Map<String, String> purchase) {
                return purchase.get("code").equals("C100");
            }
        });
        assertEquals(10, checkCatalog());
        IapLib.buyCashItem(1);
        assertEquals(IapConstants.STATE_DONE, resultAfter(1));
        assertTrue(IapLib.checkItemUnlockedSilently());
        assertEquals(7, IapLib.consumeResult());
        assertFalse(IapLib.checkItemUnlockedSilently());
    }

    @Test
    public void purchaseFailsForAnUnknownItemAndWhenTheServerIsDown() throws Exception {
        start(new BillingServerStub(CATALOG));
        assertEquals(10, checkCatalog());
        IapLib.buyCashItem(2);
        assertEquals(IapConstants.STATE_FAILED, IapLib.consumeResult());
        server.stop();
        IapLib.buyCashItem(1);
        assertEquals(IapConstants.STATE_FAILED, resultAfter(1));
        assertEquals(IapConstants.ERROR_NO_NETWORK, IapLib.getErrorCode());
        assertFalse(IapLib.checkItemUnlockedSilently());
    }

    @Test
    public void wrongUnlockCodeIsRefusedAndTheRightOneAcceptedOnce() throws Exception {
        start(new BillingServerStub(CATALOG));
        int code = Integer.parseInt(SmsPrefs.getStoredText());
        IapLib.init(Robolectric.buildActivity(Activity.class).setup().get(), "DT2A");
        assertEquals(String.valueOf(code), SmsPrefs.getStoredText());
        assertFalse(IapLib.verifyCode(code == 9999 ? 1000 : code + 1));
        assertTrue(IapLib.verifyCode(code));
        assertEquals(7, IapLib.consumeResult());
        assertFalse(IapLib.verifyCode(code));
    }
}
