/*
 * Calls ATLoadAppList.onPostExecute directly with an HTML error page and records every call that
 * reaches DataView.setData. There must be exactly one call, and it must carry null, so a reply
 * that cannot be parsed as JSON still ends the load.
 */
package com.sollevik.store.work;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ATLoadAppListTest {

    @Test
    public void aReplyThatIsNotJsonStillEndsTheLoadWithNull() {
        final List<JSONObject> calls = new ArrayList<>();
        new ATLoadAppList(new DataView() {
            @Override
            public void setData(JSONObject data) {
                calls.add(data);
            }
        }).onPostExecute("<html>502 Bad Gateway</html>");
        assertEquals(1, calls.size());
        assertEquals(null, calls.get(0));
    }
}
