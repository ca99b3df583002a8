package com.tapjoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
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
        server.addItem("sword", "Sword", "Sharp", 50, "", null);
        server.addItem("shield", "Shield", "Sturdy", 30, "", null);
        System.setProperty("tapjoy.server.url", server.getUrl());
        AppInfo.init(RuntimeEnvironment.getApplication(), "app1", "user1");
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private void open() {
        goods = Robolectric.buildActivity(TJCVirtualGoods.class).setup().get();
        runTasks();
    }

    private void restartServer() throws Exception {
        int port = Integer.parseInt(server.getUrl().substring(server.getUrl().lastIndexOf(':') + 1));
        server = new TapjoyServerStub(port);
        server.addItem("sword", "Sword", "Sharp", 50, "", null);
        server.addItem("shield", "Shield", "Sturdy", 30, "", null);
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
        open();
        assertEquals(2, goods.storeItems.size());
        assertEquals(2, goods.storeItemsContainer.getChildCount());
        assertEquals("Sword", rowName(0));
        assertEquals("Shield", rowName(1));
        assertEquals(2, goods.storeUrl);
        assertTrue(goods.myItems.isEmpty());
    }

    @Test
    public void itemIconsAreLoadedFromTheirIconUrl() throws Exception {
        server.addItem("sword", "Sword", "Sharp", 50, server.getUrl() + "/vg/icons/sword.png", null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.addIcon("sword", png.toByteArray());
        open();
        VirtualGood sword = (VirtualGood) goods.storeItems.get(0);
        assertNotNull(sword.getIcon());
        assertSame(sword.getIcon(), ((ImageView) goods.storeItemsContainer.getChildAt(0).findViewById(
                com.solsatra.android.ANMP.GloftDT2A.R.id.tapjoy_vg_row_icon)).getDrawable());
        assertNull(((VirtualGood) goods.storeItems.get(1)).getIcon());
    }

    @Test
    public void purchaseWithTooLowBalanceIsRefused() {
        server.setBalance("user1", 40);
        open();
        buy(0);
        AlertDialog error = (AlertDialog) goods.purchaseErrorDialog;
        assertTrue(error.isShowing());
        assertEquals("You do not have enough balance to purchase this item.", shadowOf(error).getMessage());
        assertEquals(40, server.getBalance("user1"));
        assertTrue(server.getPurchases("user1").isEmpty());

        // "Get More" leaves for the offers with purchases off and both lists to reload on return
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TJCVirtualGoods.canPurchase);
        assertTrue(TJCVirtualGoods.reloadStoreFlag && TJCVirtualGoods.reloadMyItemsFlag);
        Intent offers = shadowOf(goods).getNextStartedActivity();
        assertTrue(offers.getDataString().startsWith(server.getUrl() + "/get_offers?"));
        // the page shows the balance of the user who asked
        assertTrue(new HttpHelper().fetch(offers.getDataString()).contains("Balance: 40 points"));
    }

    @Test
    public void aGoodsFileIsDownloadedFromItsImageUrl() throws Exception {
        server.addItem("sword", "Sword", "Sharp", 50, "", new byte[] {1, 2, 3});
        TJCVirtualGoods.downloading = true;
        Intent intent = new Intent().putExtra("NAME", "Sword").putExtra("URL_PARAMS", AppInfo.getURLParams());
        DownloadVirtualGood download = Robolectric.buildActivity(DownloadVirtualGood.class, intent).setup().get();
        for (int i = 0; i < 500 && TJCVirtualGoods.downloading; i++) {
            Thread.sleep(10);
        }
        assertTrue(TJCVirtualGoods.downloadComplete);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(download.getFilesDir(), "tapjoy/sword").toPath()));
    }

    @Test
    public void purchaseIsAcceptedAndTheItemJoinsMyItems() {
        server.setBalance("user1", 60);
        open();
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

    @Test
    public void anUnreachableStoreOffersARetryThatLoadsIt() throws Exception {
        server.stop();
        open();
        assertEquals(View.VISIBLE, TJCVirtualGoods.storeEmptyView.getVisibility());
        AlertDialog retry = (AlertDialog) goods.serviceErrorDialog;
        assertTrue(retry.isShowing());

        restartServer();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertEquals(2, goods.storeItemsContainer.getChildCount());
        assertEquals(View.GONE, TJCVirtualGoods.storeEmptyView.getVisibility());
    }

    @Test
    public void myItemsFallBackToTheLocalItemsWhenOffline() throws Exception {
        server.setBalance("user1", 100);
        open();
        buy(0);
        goods.confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertEquals(1, goods.myItemsContainer.getChildCount());

        server.stop();
        goods.retryLoad();
        runTasks();
        assertEquals(1, goods.myItems.size());
        assertEquals("sword", ((VirtualGood) goods.myItems.get(0)).getItemId());
        assertEquals(VirtualGood.TYPE_LOCAL, ((VirtualGood) goods.myItems.get(0)).getType());
        assertEquals(1, goods.myItemsContainer.getChildCount());
        assertEquals("Service is unreachable.\nOnly showing downloaded items.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void aPurchaseThatCannotReachTheServerIsRetried() throws Exception {
        open();
        server.stop();
        buy(0);
        AlertDialog retry = (AlertDialog) goods.purchaseRetryDialog;
        assertTrue(retry.isShowing());
        assertEquals("sword", goods.pendingItem.getItemId());

        restartServer();
        server.setBalance("user1", 50);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runTasks();
        assertEquals(Arrays.asList("sword"), server.getPurchases("user1"));
        assertEquals(0, server.getBalance("user1"));
        assertTrue(goods.confirmDialog.isShowing());
    }
}
