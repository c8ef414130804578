/*
 * Checks that a Template with a long error history stays in error. Its fields are set directly to
 * a download state, a task id that has no task, and 22 earlier errors, then heartbeat is called
 * twice with FIRST_ERROR_PERIOD; hasError must hold after each call, not only the first.
 */
package com.lorrotra.store.family.install;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TemplateTest {

    @Test
    public void theWaitAfterManyErrorsStaysLong() throws Exception {
        AppHost.start();
        // A download whose task is gone, after 22 earlier errors.
        Template template = new Template("com.sollevik.ed.SolleVik.tpl");
        template.state = Template.STATE_DOWNLOAD;
        template.downloadId = 12345;
        template.errorCount = 22;
        template.heartbeat(0, Template.FIRST_ERROR_PERIOD);
        assertTrue(template.hasError());
        template.heartbeat(0, Template.FIRST_ERROR_PERIOD);
        assertTrue(template.hasError());
    }
}
