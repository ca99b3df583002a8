package com.tapjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The store activity's lists and purchases, through its tasks and listeners, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VirtualGoodsStoreTest {
    private TapjoyServerStub server;
    private PausedExecutorService background;
    private TJCVirtualGoods goods;

    @Before
    public void setUp() throws Exception {
        server = new TapjoyServerStub(0);
        server.addItem("sword", "Sword", "Sharp", 50, "");
        server.addItem("shield", "Shield", "Sturdy", 30, "");
        System.setProperty("tapjoy.server.url", server.getUrl());
        AppInfo.init(RuntimeEnvironment.getApplication(), "app1", "user1");
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        goods = Robolectric.buildActivity(TJCVirtualGoods.class).setup().get();
        runTasks();
    }

    @After
    public void tearDown() {
        background.shutdownNow();
        server.stop();
        System.clearProperty("tapjoy.server.url");
    }

    /** Runs the queued AsyncTasks' background work, then their UI-thread parts, until none is left. */
    private void runTasks() {
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    private String rowName(int row) {
        return ((TextView) goods.storeItemsContainer.getChildAt(row).findViewById(
                com.solsatra.android.ANMP.GloftDT2A.R.id.tapjoy_vg_row_name)).getText().toString();
    }

    /** Clicks the row's Buy button, then Buy in the item dialog it opens, and lets the check run. */
    private void buy(int row) {
        goods.storeItemsContainer.getChildAt(row).findViewById(
                com.solsatra.android.ANMP.GloftDT2A.R.id.tapjoy_vg_row_buy).performClick();
        assertTrue(goods.progressDialog.isShowing());
        ((ShopDialog) goods.progressDialog).buyButton.performClick();
        runTasks();
    }

    @Test
    public void storeItemsAreLoadedIntoTheList() {
        assertEquals(2, goods.storeItems.size());
        assertEquals(2, goods.storeItemsContainer.getChildCount());
        assertEquals("Sword", rowName(0));
        assertEquals("Shield", rowName(1));
        assertEquals(2, goods.storeUrl);
        assertTrue(goods.myItems.isEmpty());
    }

    @Test
    public void purchaseWithTooLowBalanceIsRefused() {
        server.setBalance("user1", 40);
        buy(0);
        AlertDialog error = (AlertDialog) goods.purchaseErrorDialog;
        assertTrue(error.isShowing());
        assertEquals("You do not have enough balance to purchase this item.", shadowOf(error).getMessage());
        assertEquals(40, server.getBalance("user1"));
        assertTrue(server.getPurchases("user1").isEmpty());
    }

    @Test
    public void purchaseIsAcceptedAndTheItemJoinsMyItems() {
        server.setBalance("user1", 60);
        buy(1);
        assertEquals(30, server.getBalance("user1"));
        assertEquals(Arrays.asList("shield"), server.getPurchases("user1"));
        assertTrue(goods.confirmDialog.isShowing());
        assertEquals("You have purchased Shield.", shadowOf(goods.confirmDialog).getMessage());
        assertEquals("shield", ((VirtualGood) VirtualGoodParser.loadLocalItems("user1").get(0)).getItemId());

        goods.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertEquals(1, goods.myItemsContainer.getChildCount());
        assertEquals("Shield", ((VirtualGood) goods.myItems.get(0)).getDisplayName());
        // the store list was reloaded after the answer
        assertEquals(2, goods.storeItemsContainer.getChildCount());
    }
}
