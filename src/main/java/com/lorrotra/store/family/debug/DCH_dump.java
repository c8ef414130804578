/*
 * Debug command that gathers a plain-text diagnostic dump and returns it as an octet-stream
 * download. exec writes a banner with the device time and the client's "dt" time, then calls the
 * dump_ section writers in a fixed order, each adding a separator heading, its content and a blank
 * line. The text is also saved as "acme.dump" in the app's files directory before the reply. Some
 * sections run shell commands through XUtil.shell, so their content is whatever those commands
 * print.
 */
package com.lorrotra.store.family.debug;

import com.lorrotra.store.family.AppsMarket;
import com.lorrotra.store.family.update.FUpdateManager;
import com.lorrotra.store.family.update.FUpdateTask;
import com.lorrotra.store.family.update.FUpdater;
import com.sollevik.core.Debug;
import com.sollevik.core.SolleVik;
import com.sollevik.util.XLineBuf;
import com.sollevik.util.XTools;
import com.sollevik.util.XUtil;

import java.io.File;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import shine.download.XDownloadManager;
import shine.download.XDownloadTask;

public class DCH_dump extends DebugCommandHandler
{
    @Override
    public void exec(Socket clientSocket, DebugCommandHeader reqHeader, DebugCommandContent reqContent) throws Exception
    {
        String dumpResult = null;

        // The client's time is copied into the banner exactly as sent, or as "null" when it is
        // missing.
        String dtRequest = reqHeader.getQuery("dt"); // yyyy-MM-dd HH:mm:ss
        long dtDevice = System.currentTimeMillis();
        buildFileNameFormatDate(dtRequest, dtDevice);

        XLineBuf buf = new XLineBuf();

        buf.add(XTools.separator("ACME APP MARKET DUMP FILE", "=" , 80, -1));
        buf.add(" device date: " + XTools.format(dtDevice));
        buf.add("request date: " + dtRequest);

        dump_common(buf);
        dump_hpkdir(buf);
        dump_AuthUser(buf);
        dump_xdownload(buf);
        dump_xupdate(buf);
        dump_memory(buf);
        dump_network(buf);
        dump_mount(buf);
        dump_space(buf);
        dump_build_prop(buf);

        dumpResult = buf.toString();

        // Saving happens before the reply; a failed save is only logged, and the dump is still
        // returned.
        writeToFile(dumpResult);

        RETURN_TEXT_RESULT(dumpResult, "application/octet-stream");
    }

    private void writeToFile(String dumpString) {
        try {
            File fd = new File(AppsMarket.app.getFilesDir(), "acme.dump");
            XTools.save(fd, dumpString, "UTF-8");
        } catch (Exception e) {
            Debug.e("DCH_dump", "write dump message to local failed!");
        }
    }

    /**
     * Parses dtRequest as "yyyy-MM-dd HH:mm:ss" and falls back to the device time when that fails
     * or is null, then formats it compactly, e.g. "2020-01-02 03:04:05" becomes "20200102030405".
     */
    private String buildFileNameFormatDate(String dtRequest, long dtDevice)
    {
        String text;

        Date dt = null;
        try { dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dtRequest); } catch (Exception e) { }
        if (dt == null) dt = new Date(dtDevice);

        text = new SimpleDateFormat("yyyyMMddHHmmss").format(dt);

        return text;
    }

    private static String separator(String text)
    {
        return XTools.separator(text, "-", 80, 4);
    }

    private void dump_hpkdir(XLineBuf s)
    {
        s.add(separator("HPK directory"));
        s.add(AppsMarket.getSolleVikHpkDirectory());
        s.add();
    }

    private void dump_common(XLineBuf s)
    {
        s.add(separator("Common Information"));
        s.add(SolleVik.dump());
        s.add();
    }

    private void dump_memory(XLineBuf s)
    {
        s.add(separator("Memory Information"));
        s.add(XUtil.shell("cat /proc/meminfo"));
        s.add();
    }

    private void dump_network(XLineBuf s)
    {
        s.add(separator("Network Information"));
        s.add(XUtil.shell("netcfg"));
        s.add();
    }

    private void dump_mount(XLineBuf s)
    {
        s.add(separator("Mount Information"));
        s.add(XUtil.shell("mount"));
        s.add();
    }

    private void dump_space(XLineBuf s)
    {
        s.add(separator("Space Information"));
        s.add(XUtil.shell("df"));
        s.add();
    }

    private void dump_build_prop(XLineBuf s)
    {
        s.add(separator("build.prop"));
        s.add(XUtil.shell("cat /system/build.prop"));
        s.add();
    }

    private void dump_AuthUser(XLineBuf s)
    {
        s.add(separator("AuthUser"));
        // Relies on the auth manager always holding an AuthUser; its dump is written into a fresh
        // XLineBuf and then copied in as one block.
        s.add(AppsMarket.app.getAuthManager().getAuthUser().dump(new XLineBuf()).toString());
        s.add();
    }

    private void dump_xdownload(XLineBuf s)
    {
        s.add(separator("XDownloadTask Information"));
        XDownloadManager xdm = AppsMarket.app.getDownloadManager();
        // When there is no download manager, only the section heading is written, with no trailing
        // blank line.
        if (xdm != null)
        {
            // Received bytes appear twice, first human-readable and then raw, followed by the
            // current speed per second.
            s.add("tick: %d, recv: %s(%d), speed: %s/s",
                    xdm.getTickCount(),
                    XTools.toHRSize(xdm.getRecvBytes()), xdm.getRecvBytes(),
                    XTools.toHRSize(xdm.getSpeed())
            );
            // One AccessInfo is reused, and getAccessInfo refills it for each task before the
            // task's line is written.
            XDownloadTask.AccessInfo info = new XDownloadTask.AccessInfo();
            List<XDownloadTask> tasks = xdm.elements();
            for (XDownloadTask task : tasks)
            {
                if (task != null)
                {
                    task.getAccessInfo(info);
                    s.add("[" + info.id + ":" + info.extraPackage + "] " + info.getProcessInfo() + ", " + info.url + " -> " + info.destFilename);
                }
            }
            s.add();
        }
    }

    private void dump_xupdate(XLineBuf s)
    {
        s.add(separator("XUpdateTask Info"));
        FUpdateManager updateManager = AppsMarket.app.getUpdateManager();
        // Each name from elements() is looked up again, so the task's own text comes first and its
        // updaters, if any, follow in a block.
        List<String> names = updateManager.elements();
        for (String name : names)
        {
            FUpdateTask task = updateManager.lookup(name);
            s.add(task.toString());

            FUpdater[] updaters = task.getUpdaters();
            if (updaters != null && updaters.length > 0)
            {
                // Updater lines are added with addinner between BEGIN and END, after a "+ updaters
                // (n)" count line.
                s.BEGIN();
                s.add("+ updaters (" + updaters.length + ")");

                for (FUpdater updater : updaters)
                {
                    StringBuilder si = new StringBuilder();

                    si.append("+ [" + updater.getLatestName() + "]");
                    si.append(" " + FUpdateTask.toStateName(updater.getState()));
                    si.append(" " + updater.getCurBytes() + "/" + updater.getTotalBytes());
                    si.append("(");
                    float progress = updater.getProgress();
                    // Progress above zero but below one percent is shown as 1 so it does not read
                    // as not started; otherwise it is truncated, e.g. 0.004 gives "1%" and 0.257
                    // gives "25%".
                    if (progress > 0 && progress < 0.01f)
                        si.append(1);
                    else
                        si.append((int)(progress * 100));
                    si.append("%)");

                    si.append(" D=[" + updater.getDownloadId() + ", " + updater.getDstFilename() + "]");

                    // " ERR" marks updaters that report an error, after their download id and
                    // target file.
                    if (updater.hasError())
                        si.append(" ERR");

                    s.addinner(si.toString());
                }

                s.END();
            }
        }
        s.add();
    }

    private void dump_(XLineBuf s)
    {
        s.add(separator(""));
        s.add();
        s.add();
    }

    @Override
    public DebugCommandHandlerFactory getFactory()
    {
        return new DebugCommandHandlerFactory()
        {
            @Override
            public DebugCommandHandler create()
            {
                return new DCH_dump();
            }
        };
    }
}
