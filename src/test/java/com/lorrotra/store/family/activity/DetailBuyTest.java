package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import org.junit.Test;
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
        assertTrue(AppHost.until(() -> dialog.findViewById(R.id.aliPay_qr_code).getBackground() instanceof BitmapDrawable, 5000));
        assertTrue(dialog.findViewById(R.id.weixin_qr_code).getBackground() instanceof BitmapDrawable);

        AppHost.run(7000);
        assertTrue(dialog.isShowing());
        assertFalse(app.getAppInfoManager().isPurchased("com.example.paid"));
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_detail_action_download).getVisibility());
    }
}
