package com.lorrotra.store.family.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.R;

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
public class DetailDownloadVersionTest {

    @Test
    public void theDownloadRecordsTheDetailsVersion() throws Exception {
        StandIn.start("catalog-detail.json"); // com.example.missing at versionCode 3
        AppsMarket app = AppHost.start();
        AppHost.openDetail("com.example.missing").findViewById(R.id.app_detail_action_download).performClick();
        assertTrue(AppHost.until(() -> app.getDownloadInfo("com.example.missing") != null, 10000));
        long id = app.getDownloadInfo("com.example.missing").getDownloadId();
        assertEquals(3, new JSONObject(app.getDownloadManager().lookup(id).getDescription()).getInt("version_code"));
    }
}
