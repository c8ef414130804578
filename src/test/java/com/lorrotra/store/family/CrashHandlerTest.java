/*
 * Checks what happens after an uncaught exception on a plain thread. The process must be marked
 * killed, the stack trace saved to the crash file on the sdcard, and the log file under target
 * must contain both a crash report line with the id from SolleVik.getDeviceId32 and the trace.
 */
package com.lorrotra.store.family;

import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.sollevik.core.SolleVik;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowProcess;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CrashHandlerTest {

    @Test
    public void aCrashIsSavedAndReportedBeforeTheProcessEnds() throws Exception {
        AppHost.start();
        // The handler ends the process; this test keeps the JVM by holding the exiting thread.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // park may return spuriously, so it is called in a loop.
                while (true) {
                    LockSupport.park();
                }
            }
        });
        try {
            XTools.start(() -> {
                throw new IllegalStateException("crash of a store thread");
            });
            // Waits up to the 15000 limit for the shadow process to record a kill of this pid.
            assertTrue(AppHost.until(() -> ShadowProcess.wasKilled(Process.myPid()), 15000));
            String file = new String(Files.readAllBytes(XUtil.sdcard("sollevik_crash.txt").toPath()), StandardCharsets.UTF_8);
            assertTrue(file, file.contains("IllegalStateException: crash of a store thread"));
            String log = new String(Files.readAllBytes(Paths.get("target/standin.log")), StandardCharsets.UTF_8);
            assertTrue(log.contains("crash report SOLLEVIK-DEVICE-ID=" + SolleVik.getDeviceId32()));
            assertTrue(log.contains("IllegalStateException: crash of a store thread"));
        } finally {
            // Removes the manager so later tests run without it.
            System.setSecurityManager(null);
        }
    }
}
