package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalvavel.application.MyApplication;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import stubs.ContentServer;

/**
 * Runs the content-server stand-in on a loopback port over a copy of stubs/data, and, when asked,
 * points the app's hostname setting at it.
 */
public class ServerRule extends ExternalResource {
    public ContentServer server;
    public File data;
    private final int port;
    private final boolean configure;

    /** A free port, with the hostname setting pointed at it. */
    public ServerRule() {
        // Port 0 lets the system pick a free port. getBaseUrl reports the one it actually picked.
        this(0, true);
    }

    public ServerRule(int port, boolean configure) {
        this.port = port;
        this.configure = configure;
    }

    @Override
    protected void before() throws Exception {
        // Each test gets its own copy, so files written by a test never reach stubs/data or
        // another test.
        data = Files.createTempDirectory("data").toFile();
        final Path from = new File("stubs/data").toPath();
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, and copying a directory creates it
            // empty, so parents exist before their files. The first path is the root itself, which
            // is why REPLACE_EXISTING is needed.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new ContentServer(data, port);
        server.start();
        if (configure) {
            MyApplication app = MyApplication.getInstance();
            // commit() writes synchronously, so the hostname is in place before the test runs.
            app.getSharedPreferences(app.getPreferencesName(), Context.MODE_PRIVATE).edit()
                    .putString("server_setting_hostname", server.getBaseUrl()).commit();
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (Volley answers on it from its own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s, and idles the main looper every 5 ms so callbacks posted there can
        // run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
