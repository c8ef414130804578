/*
 * Talks to the app's debug HTTP server on the loopback address to check its login and commands.
 * get keeps the name=value part of any Set-Cookie header and sends it on every later request, so
 * calls made after a successful auth carry the token, and the order of calls in the test matters.
 * Each reply becomes one string of status code, a space and the body, read from the error stream
 * for codes of 400 and above.
 */
package com.lorrotra.store.family.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lorrotra.store.family.AppsMarket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import testsupport.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DebugServerTest {

    /**
     * Null until the server sets a cookie; it then holds the most recent one.
     */
    private String cookie;

    /** Returns "code body"; keeps the token cookie that auth hands out. */
    private String get(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + DebugServer.PORT + pathAndQuery).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        int code = c.getResponseCode();
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // For example, a header of token=abc; Path=/ is kept as token=abc.
            cookie = setCookie.split(";")[0];
        }
        // HttpURLConnection's getInputStream throws for error codes, so their bodies come from the
        // error stream.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return code + " " + body.toString("UTF-8");
    }

    private String getWhenListening(String pathAndQuery) throws Exception {
        // The server may not be listening right after start: refused connections are retried every
        // 100 ms, and the 52nd refusal is rethrown, about 5.1 s in all.
        for (int i = 0; ; i++) {
            try {
                return get(pathAndQuery);
            } catch (java.net.ConnectException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void answersEachCommandBehindTheToken() throws Exception {
        AppsMarket app = AppHost.start();
        // Before login, known paths answer 401 with false, while an unknown path answers 404 and
        // echoes itself.
        assertEquals("401 false", getWhenListening("/debug"));
        assertEquals("404 not found! [nope]", get("/nope"));
        assertEquals("200 false", get("/auth?user=admin&password=wrong"));
        assertEquals("401 false", get("/attr?name=hpkdir"));

        // A correct login answers true and sets the token cookie that get keeps for the calls
        // below.
        assertEquals("200 true", get("/auth?user=admin&password=%3CDEBUG_PASSWORD%3E"));
        assertEquals("200 " + AppsMarket.getSolleVikHpkDirectory(), get("/attr?name=hpkdir"));
        assertEquals("200 true", get("/debug?toggle"));
        assertTrue(app.isDebug());
        assertTrue(get("/appinfo?package=com.example.none").startsWith("200 {\"success\":false,\"code\":\"-1\""));
        assertTrue(get("/list?what=installed").startsWith("200 {\"success\":true"));
        String byDevice = get("/dump");
        assertTrue(byDevice, byDevice.startsWith("200 ") && byDevice.contains("request date: null"));
        String dump = get("/dump?dt=2026-12-15+10:00:00");
        assertTrue(dump, dump.startsWith("200 ") && dump.contains("request date: 2026-12-15 10:00:00"));
        // The dump must be written to the app's own files folder and not to external storage.
        assertTrue(new File(app.getFilesDir(), "acme.dump").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "acme.dump").exists());
    }
}
