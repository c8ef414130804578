package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertTrue;

import com.lorrotra.store.family.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DetailDownloadErrorTest {

    @Test
    public void aFailedDownloadOffersRetryOnTheOpenPage() throws Exception {
        StandIn.start("catalog-detail.json"); // com.example.missing: the store has no file for it (404)
        AppHost.start();
        AppDetailActivity activity = AppHost.openDetail("com.example.missing");
        activity.findViewById(R.id.app_detail_action_download).performClick();
        assertTrue(AppHost.until(() -> activity.findViewById(R.id.app_detail_action_retry).isShown(), 15000));
        List<String> texts = AppHost.visibleText(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Missing - 下载失败", "重试", "取消", "返回")));
    }
}
