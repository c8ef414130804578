package testsupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the stand-in store server (stubs/standin.py, on 127.0.0.1:80) once per run, and stops it
 * when the JVM exits. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts.
 */
public final class StandIn {

    private static Process process;

    private StandIn() {
    }

    public static void start() throws IOException {
        start("catalog.json");
    }

    /** Serves the named catalogue of stubs/store/; a test class that needs another one starts it first. */
    public static synchronized void start(String catalog) throws IOException {
        // Only the first call starts the server; a later call with another catalogue returns
        // without effect.
        if (process != null) {
            return;
        }
        process = new ProcessBuilder("python3", "stubs/standin.py", "--catalog", catalog)
                .redirectError(new File("target/standin.log")).start();
        // The shutdown hook destroys the child process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // Blocks until the server's first line on stdout; its stderr goes to target/standin.log.
        String line = out.readLine();
        // A closed stream or any other first line fails the start. process stays set, so later
        // calls return without trying again.
        if (line == null || !line.startsWith("listening")) {
            throw new IOException("the stand-in store server did not start; see target/standin.log");
        }
    }
}
