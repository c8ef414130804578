/*
 * Checks that ProgressBarBottomFrameLayout hides all of its children when a download ends. This is
 * tested for both an error and a cancel: each time the frame is first put into the waiting state
 * and then ended, and afterwards no direct child may be VISIBLE.
 */
package com.lorrotra.store.family.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressBarBottomFrameLayoutTest {

    /** The progress ring goes when the download fails or is cancelled. */
    @Test
    public void ringGoesWhenTheDownloadEnds() {
        ProgressBarBottomFrameLayout frame = new ProgressBarBottomFrameLayout(RuntimeEnvironment.getApplication(), null);
        frame.onWaitingForDownload();
        frame.onDownloadError();
        assertEquals(0, shownChildren(frame));
        // The frame is put back into the waiting state before the cancel, so the second check sees
        // children hidden by onCancelDownload and not ones left hidden by the error.
        frame.onWaitingForDownload();
        frame.onCancelDownload();
        assertEquals(0, shownChildren(frame));
    }

    /**
     * Counts only direct children whose own visibility is VISIBLE, so 0 means every child is
     * INVISIBLE or GONE.
     */
    private static int shownChildren(ProgressBarBottomFrameLayout frame) {
        int shown = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            shown += frame.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }
}
