/*
 * Drives XDownloadManager against a LoopbackServer that serves 64 KB of seeded random bytes from
 * the requested Range, and compares the file on disk byte for byte. Each test builds a manager on
 * the Robolectric application and calls init before addTask. It then polls lookup through await
 * until the task fails or holds the expected byte count. The resume cases close one manager
 * mid-download and build a second one, which must find the task by its id. The server's recorded
 * request heads show which Range each attempt asked for.
 */
package shine.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testsupport.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XDownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] data = new byte[64 * 1024];

    /** Serves data from the Range start; the first request stops half-way and stays open. */
    private LoopbackServer fileServer(final boolean stallFirst) throws IOException {
        // Seed 7 refills data with the same bytes on every call, so the served bytes and the
        // expected bytes always match.
        new Random(7).nextBytes(data);
        return new LoopbackServer(new LoopbackServer.Handler() {
            // Counts requests per server, so only the first request stalls.
            int count;

            public boolean respond(String head, OutputStream out) throws IOException {
                Matcher m = Pattern.compile("\r\nRange: bytes=(\\d+)-").matcher(head);
                // Without a Range header the response starts at offset 0.
                int from = m.find() ? Integer.parseInt(m.group(1)) : 0;
                // With stallFirst, the first response stops at 32768 of 65536 bytes while its
                // Content-Length still promises all 65536, so the client keeps waiting until it is
                // stopped. Every later response runs to the end.
                int to = stallFirst && count++ == 0 ? data.length / 2 : data.length;
                out.write(("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (data.length - 1)
                        + "/" + data.length + "\r\nContent-Length: " + (data.length - from) + "\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(data, from, to - from);
                // Returning false leaves the stalled connection open; the server closes a
                // connection only after a full body.
                return to == data.length;
            }
        });
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds. An error state returns at once, so the
     * caller's state assertion reports it rather than a timeout. lookup must return a task for the
     * id for the whole wait.
     */
    private static XDownloadTask await(XDownloadManager xdm, long id, long bytes) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            XDownloadTask task = xdm.lookup(id);
            if (task.state() == XDownload.STATE_ERROR || task.getCurBytes() >= bytes) {
                return task;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("download did not reach " + bytes + " bytes");
    }

    @Test
    public void downloadsAFile() throws Exception {
        try (LoopbackServer server = fileServer(false)) {
            File dest = new File(tmp.getRoot(), "download/app.apk");
            XDownloadManager xdm = new XDownloadManager(RuntimeEnvironment.getApplication(), 3);
            xdm.init();
            long id = xdm.addTask(new XDownloadTask(server.url("/files/app.apk"), dest.getPath()));
            assertEquals(XDownload.STATE_COMPLETE, await(xdm, id, data.length).state());
            xdm.close();
            // Even a fresh download sends an explicit Range starting at 0.
            assertTrue(server.requests.get(0).contains("\r\nRange: bytes=0-\r\n"));
            assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
            // remove hands back the removed task, whose destination is still the path it was
            // created with.
            assertEquals(dest.getPath(), xdm.remove(id).getDestFilename());
        }
    }

    @Test
    public void resumesFromTheFileAfterAStop() throws Exception {
        try (LoopbackServer server = fileServer(true)) {
            File dest = new File(tmp.getRoot(), "pack.obb");
            XDownloadManager first = new XDownloadManager(RuntimeEnvironment.getApplication(), 3);
            first.init();
            long id = first.addTask(new XDownloadTask(server.url("/files/pack.obb"), dest.getPath()));
            // Waits for the 32768 bytes that the stalled first response carries, then stops the
            // manager.
            await(first, id, data.length / 2);
            first.close();
            Thread.sleep(500);

            // No task is added to the second manager; after init it must know task id from what
            // the first manager left behind, and finish it.
            XDownloadManager second = new XDownloadManager(RuntimeEnvironment.getApplication(), 3);
            second.init();
            assertEquals(XDownload.STATE_COMPLETE, await(second, id, data.length).state());
            second.close();
            // The second request must ask only for the rest, bytes=32768-, and the joined file
            // must equal data.
            assertTrue(server.requests.get(1).contains("\r\nRange: bytes=" + data.length / 2 + "-\r\n"));
            assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        }
    }

    @Test
    public void restartsACompletedTaskWhoseFileIsGone() throws Exception {
        try (LoopbackServer server = fileServer(false)) {
            File dest = new File(tmp.getRoot(), "app.apk");
            XDownloadManager xdm = new XDownloadManager(RuntimeEnvironment.getApplication(), 3);
            xdm.init();
            long id = xdm.addTask(new XDownloadTask(server.url("/files/app.apk"), dest.getPath()));
            assertEquals(XDownload.STATE_COMPLETE, await(xdm, id, data.length).state());
            Thread.sleep(200);
            assertTrue(dest.delete());
            // The task was already complete; after restart it must reach complete again with the
            // file written anew.
            xdm.restart(id);
            assertEquals(XDownload.STATE_COMPLETE, await(xdm, id, data.length).state());
            xdm.close();
            assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        }
    }

    @Test
    public void startsAgainFromTheHeadWhenThePartialFileIsGone() throws Exception {
        try (LoopbackServer server = fileServer(true)) {
            File dest = new File(tmp.getRoot(), "pack.obb");
            XDownloadManager first = new XDownloadManager(RuntimeEnvironment.getApplication(), 3);
            first.init();
            long id = first.addTask(new XDownloadTask(server.url("/files/pack.obb"), dest.getPath()));
            await(first, id, data.length / 2);
            first.close();
            Thread.sleep(500);
            // With the half file gone, the 32768 bytes counted before cannot be resumed from.
            assertTrue(dest.delete());

            XDownloadManager second = new XDownloadManager(RuntimeEnvironment.getApplication(), 3);
            second.init();
            assertEquals(XDownload.STATE_COMPLETE, await(second, id, data.length).state());
            second.close();
            // So the second request starts over at bytes=0-.
            assertTrue(server.requests.get(1).contains("\r\nRange: bytes=0-\r\n"));
            assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        }
    }

    @Test
    public void downloadsFromAServerThatAnswers200WithoutContentRange() throws Exception {
        // Filled here because this handler does not go through fileServer.
        new Random(7).nextBytes(data);
        try (LoopbackServer server = new LoopbackServer(new LoopbackServer.Handler() {
            public boolean respond(String head, OutputStream out) throws IOException {
                // A plain 200 with only Content-Length, ignoring the Range, must still be taken as
                // the whole file from offset 0.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(data);
                return true;
            }
        })) {
            File dest = new File(tmp.getRoot(), "app.apk");
            XDownloadManager xdm = new XDownloadManager(RuntimeEnvironment.getApplication(), 3);
            xdm.init();
            long id = xdm.addTask(new XDownloadTask(server.url("/files/app.apk"), dest.getPath()));
            assertEquals(XDownload.STATE_COMPLETE, await(xdm, id, data.length).state());
            xdm.close();
            assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        }
    }

    @Test
    public void aWorkerDropsAWorkThatThrowsAndRunsTheNext() throws Exception {
        final List<String> ran = new ArrayList<String>();
        // A lone worker built with null and started directly, with no manager.
        XDownloadWorker worker = new XDownloadWorker(null);
        worker.addWork(new XDownloadWork() {
            public int execute(XDownloadWorker w) {
                ran.add("first");
                // The first work throws; the worker must drop it and go on to the second.
                throw new IllegalStateException("broken work");
            }
        });
        worker.addWork(new XDownloadWork() {
            public int execute(XDownloadWorker w) {
                ran.add("second");
                return WORK_OK;
            }
        });
        worker.start();
        // Waits up to 40 × 50 ms, two seconds, for both works to finish.
        for (int i = 0; i < 40 && worker.isBusy(); i++) {
            Thread.sleep(50);
        }
        worker.shutdown();
        // After shutdown the worker is idle, and ran shows both works ran in order.
        assertFalse(worker.isBusy());
        assertEquals("[first, second]", ran.toString());
    }
}
