/*
 * Builds FocusHighlightLinearLayout through its two-argument constructor with a null attribute
 * set, the way inflation calls it, and checks that this constructor installs a focus change
 * listener.
 */
package com.lorrotra.store.family.view;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FocusHighlightLinearLayoutTest {

    /** Built as a layout builds it, the layout takes its focus zoom. */
    @Test
    public void buildsOutsideTheLayoutEditor() {
        FocusHighlightLinearLayout layout = new FocusHighlightLinearLayout(RuntimeEnvironment.getApplication(), null);
        // A null listener would mean that the two-argument constructor path skipped the focus
        // setup.
        assertNotNull(layout.getOnFocusChangeListener());
    }
}
