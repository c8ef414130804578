/*
 * Buys a paid app from its detail page. Buy opens a dialog whose two QR images load
 * asynchronously. Without a confirmed payment the app stays unpurchased and the page keeps buy
 * instead of download. The test then blocks the request queue, opens and closes a QrCodeActivity
 * before its codes can arrive, and checks that no payment poll stays registered with the tickable
 * manager afterwards.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DetailBuyTest {

    @Test
    public void buyShowsQrCodesAndTheAppStaysUnpaid() throws Exception {
        AppsMarket app = AppHost.start();
        AppDetailActivity activity = AppHost.openDetail("com.example.paid");
        View buy = activity.findViewById(R.id.app_detail_action_buy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The images arrive asynchronously, so the test polls up to 5 s for the aliPay_qr_code
        // background to become a bitmap before checking the other one.
        assertTrue(AppHost.until(() -> dialog.findViewById(R.id.aliPay_qr_code).getBackground() instanceof BitmapDrawable, 5000));
        assertTrue(dialog.findViewById(R.id.weixin_qr_code).getBackground() instanceof BitmapDrawable);

        // Seven seconds of run time give any payment polling a chance to run. Nothing marks the
        // app paid, so the dialog stays open and the buttons stay as they were.
        AppHost.run(7000);
        assertTrue(dialog.isShowing());
        assertFalse(app.getAppInfoManager().isPurchased("com.example.paid"));
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_detail_action_download).getVisibility());

        // The QR screen left before its codes arrive (the request queue is busy) does not poll
        // the payment afterwards.
        final CountDownLatch busy = new CountDownLatch(1);
        // Queues one task per available processor, each waiting on busy, so the queue is occupied
        // and the QR screen's own request is held back.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            app.getRequestQueue().put(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            });
        }
        ActivityController<QrCodeActivity> qr = Robolectric.buildActivity(QrCodeActivity.class, new Intent().putExtra("pack", "com.example.paid")).setup();
        // The screen is finished and taken through destroy while its request is still waiting.
        qr.get().finish();
        qr.pause().stop().destroy();
        // Releasing the latch lets the held requests finish only after the screen is gone. The 2 s
        // run gives their completion time to happen.
        busy.countDown();
        AppHost.run(2000);
        // A null result means nothing is registered under the screen's TAG, so the late reply did
        // not start a poll.
        assertNull(app.getTickableManager().removeTickable(qr.get().TAG));
    }
}
