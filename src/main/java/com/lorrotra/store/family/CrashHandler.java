/*
 * Handles an uncaught exception by building a text report, writing it to a file on external
 * storage, and then posting it to the crash server. The report holds a header, the crash file
 * path, the formatted time, a SolleVik dump and the throwable. The upload is handed to
 * XTools.start. Its finally block always kills the process and exits, whether or not the post
 * succeeded.
 */
package com.lorrotra.store.family;

import android.content.Context;

import com.sollevik.core.SolleVik;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String SEPARATE_LINE = XTools.repeat("-", 80);

    private Context ctx;

    public CrashHandler(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable ex) {
        // One timestamp is taken so the report text and the upload header carry the same crash
        // time.
        final long crashTime = System.currentTimeMillis();
        File crashFile = XUtil.sdcard("sollevik_crash.txt");
        String crashInfo = makeCrashInfo(crashFile, crashTime, ex);

        // The local copy is written before the network attempt, so the report survives when the
        // upload fails or times out.
        saveToSDCard(crashFile, crashInfo);
        if (ctx != null) {
        }
        saveToServer(crashTime, crashInfo);
    }

    private String makeCrashInfo(File crashFile, long crashTime, Throwable t) {
        StringBuilder s = new StringBuilder();
        s.append(SEPARATE_LINE).append("\n");
        s.append(XTools.separator("WORLD OF SOLLEVIK CRASH DUMP FILE", "=", 80, -1)).append("\n");
        s.append(SEPARATE_LINE).append("\n");
        // A null file only drops the path line here; saveToSDCard then fails on it and logs the
        // error.
        if (crashFile != null) {
            s.append("crash file: ").append(crashFile.getAbsolutePath()).append("\n");
        }
        s.append("crash time: ").append(XTools.format(crashTime)).append("\n");
        s.append(SEPARATE_LINE).append("\n");
        s.append(SolleVik.dump()).append("\n");
        s.append(SEPARATE_LINE).append("\n");
        s.append(XTools.toString(t)).append("\n");
        s.append(SEPARATE_LINE).append("\n");
        return s.toString();
    }

    private void saveToSDCard(File crashFile, String crashInfo) {
        FileOutputStream fileOut = null;
        try {
            // The stream is opened without append, so each crash replaces the previous report.
            fileOut = new FileOutputStream(crashFile);
            fileOut.write(crashInfo.getBytes((Charset.forName("UTF-8"))));
            fileOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void saveToServer(final long crashTime, final String crashInfo) {
        XTools.start(new Runnable() {
            @Override
            public void run() {
                saveToServer0(crashTime, crashInfo);
            }
        });
    }

    private void saveToServer0(long crashTime, String crashInfo) {
        HttpURLConnection conn = null;

        // Encoded once so the bytes written match the Content-Length header, which counts UTF-8
        // bytes rather than characters.
        byte[] content = crashInfo.getBytes(Charset.forName("UTF-8"));
        try {
            URL url = new URL(AppsMarket.getInstance().crash_server);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Connect and read each wait up to 5000 ms, bounding how long the dying process
            // lingers.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.addRequestProperty("Connection", "close");
            conn.addRequestProperty("Accept", "*");
            conn.addRequestProperty("SOLLEVIK-DEVICE-ID", String.valueOf(SolleVik.getDeviceId32()));
            conn.addRequestProperty("SOLLEVIK-CRASH-TIME", String.valueOf(crashTime));
            conn.setRequestProperty("Content-Length", String.valueOf(content.length));
            OutputStream os = conn.getOutputStream();
            os.write(content);
            os.flush();
            // Reading the status code completes the request and waits for the server's reply
            // before disconnecting. The code itself is ignored.
            conn.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // the crash report is the last thing done before the process is killed
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }
}
