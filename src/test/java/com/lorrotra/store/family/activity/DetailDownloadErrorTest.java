/*
 * Follows a download that fails. The download record keeps the detail's version code in the
 * download-manager entry's description. The page then offers retry, cancel and back. After the
 * download task itself is removed, the record stays until Cancel drops it and download returns.
 */
package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

import java.util.List;

import org.json.JSONObject;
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
    public void aDownloadRecordsTheDetailsVersionAndItsFailureOffersRetry() throws Exception {
        // com.example.missing is at versionCode 3, and the store has no file for it (404)
        StandIn.start("catalog-detail.json");
        AppsMarket app = AppHost.start();
        AppDetailActivity activity = AppHost.openDetail("com.example.missing");
        activity.findViewById(R.id.app_detail_action_download).performClick();
        // The record appears asynchronously after the click, so the test polls for it before
        // reading its download id.
        assertTrue(AppHost.until(() -> app.getDownloadInfo("com.example.missing") != null, 10000));
        long id = app.getDownloadInfo("com.example.missing").getDownloadId();
        // The entry's description is parsed as a JSON object, and its version_code must match the
        // detail page's version.
        assertEquals(3, new JSONObject(app.getDownloadManager().lookup(id).getDescription()).getInt("version_code"));

        // The failure only shows once the download attempt has ended, hence the longer 15 s wait
        // for retry.
        assertTrue(AppHost.until(() -> activity.findViewById(R.id.app_detail_action_retry).isShown(), 15000));
        List<String> texts = AppHost.visibleText(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Missing - 下载失败", "重试", "取消", "返回")));

        // The record outlives its task: the page still offers Cancel, and Cancel drops the record.
        app.getDownloadManager().remove(id);
        final AppDetailActivity again = AppHost.openDetail("com.example.missing");
        again.findViewById(R.id.app_detail_action_cancel).performClick();
        // Cancel works with no task behind the record: the record is cleared and the page goes
        // back to offering download.
        assertTrue(AppHost.until(() -> again.findViewById(R.id.app_detail_action_download).isShown(), 5000));
        assertNull(app.getDownloadInfo("com.example.missing"));
    }
}
