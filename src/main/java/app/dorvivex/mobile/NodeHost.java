/*
 * Runs the bundled Node.js server as a child process and reports its state to one Listener on the
 * main thread. ensure() starts a thread that extracts assets, launches libnode.so and reads stdout
 * for READY and NOTICE lines, while a second thread keeps a stderr tail. The watchdog, the exit
 * handler and stop() can each end a run. Shared state is guarded by this object's lock, and a
 * generation counter bumped on every start and stop lets callbacks from an older run recognise
 * themselves and do nothing. Exit code RESTART_CODE starts a new run at once; any other end is
 * reported through failed().
 */
package app.dorvivex.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Owns the embedded Node.js server: the process, a secret shared with it, the
 * restart-on-request policy, and the stderr tail shown when it fails.
 */
public final class NodeHost {

    static final String TAG = "dorvivex";
    /**
     * Child exit status that requests a restart instead of a failure report.
     */
    private static final int RESTART_CODE = 75;
    private static final long READY_TIMEOUT_MS = 20_000;
    /**
     * Number of stderr lines kept for failure messages.
     */
    private static final int TAIL_LINES = 40;

    public interface Listener {
        /** A session is available: load `openUrl`. `fresh` means a new server just booted. */
        void ready(String openUrl, int port, boolean fresh);
        /** The server failed to start or stopped (launch error, timeout, exit). `text` is the detail. */
        void failed(String text);
        /**
         * Delivered for each NOTICE line; title or message is an empty string when the JSON lacks
         * that key.
         */
        void notice(String title, String message);
    }

    private static NodeHost instance;

    /**
     * Lazily created under the class lock; only the first caller's application context is kept,
     * for the life of the process.
     */
    public static synchronized NodeHost get(Context ctx) {
        if (instance == null) instance = new NodeHost(ctx);
        return instance;
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Generated once per process, so every restarted child receives the same secret and openUrl
     * stays the same.
     */
    private final String secret = newSecret();

    private Listener listener;
    private boolean wanted;          // ensure() called more recently than stop()
    private boolean starting;        // a start attempt is in flight
    private Process process;         // null ⇒ none running
    private Process exiting;         // dying; the next start waits for it to exit first
    private int port;                // 0 until the child prints READY
    private int generation;          // bumps on every start and stop; lets late callbacks self-invalidate
    private final ArrayDeque<String> tail = new ArrayDeque<>();
    private final Object extracting = new Object(); // one asset extraction at a time

    private NodeHost(Context ctx) {
        this.app = ctx.getApplicationContext();
    }

    public synchronized void setListener(Listener l) {
        this.listener = l;
    }

    public synchronized boolean running() {
        // Both conditions are needed, because a launched child has a process but keeps port 0
        // until it prints READY.
        return process != null && port > 0;
    }

    /** Start the server if it is not running; if it is, fire ready() again. */
    public synchronized void ensure() {
        wanted = true;
        if (running()) {
            int p = port;
            // Posted rather than called, so the listener runs on the main thread after ensure()
            // has released the lock.
            main.post(() -> {
                Listener l = listener;
                if (l != null) l.ready(openUrl(p), p, false);
            });
            return;
        }
        // A start already in flight will report ready() itself.
        if (starting) return;
        starting = true;
        // The new generation ties this run's later callbacks to this start.
        final int gen = ++generation;
        new Thread(() -> run(gen), "node-start").start();
    }

    /** Kill the child and disarm the supervisor. */
    public synchronized void stop() {
        wanted = false;
        // Invalidates the current run(), its watchdog and any READY still being read.
        generation++;
        if (process != null) {
            process.destroy();
            // run() waits for it to exit before starting a new one.
            exiting = process;
        }
        process = null;
        port = 0;
        starting = false;
    }

    // ---- launch + supervision ----------------------------------------------------

    private String openUrl(int p) {
        return "http://127.0.0.1:" + p + "/__open?k=" + secret;
    }

    private void run(int gen) {
        // Wait for a previous child (if any) to exit before starting a new one; kill it
        // if it takes too long.
        final Process old;
        // Taking exiting under the lock means only one run waits for a given dying process.
        synchronized (this) { old = exiting; exiting = null; }
        try {
            // Allows up to 7 s for a graceful exit, then forces a kill and waits 2 s more; an
            // interrupt simply proceeds to the launch.
            if (old != null && !old.waitFor(7, TimeUnit.SECONDS)) {
                old.destroyForcibly();
                old.waitFor(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ignored) {
        }

        Process p;
        try {
            // Extraction can take a while, which is why stop() may win the race checked below. A run
            // started after such a stop() waits here until the older run's copy is complete.
            File base;
            synchronized (extracting) { base = prepareAssets(); }
            String nativeDir = app.getApplicationInfo().nativeLibraryDir;
            // libnode.so is run directly from the native library directory.
            ProcessBuilder pb = new ProcessBuilder(
                    nativeDir + "/libnode.so",
                    "--use-bundled-ca",                       // Node's built-in CA list
                    new File(base, "main.mjs").getPath());
            Map<String, String> env = pb.environment();
            env.put("LD_LIBRARY_PATH", nativeDir);            // libnode.so needs its siblings
            env.put("HOME", app.getFilesDir().getPath());
            env.put("TMPDIR", app.getCacheDir().getPath());
            env.put("DORVIVEX_DATA", new File(app.getFilesDir(), "data").getPath());
            env.put("DORVIVEX_WEB", new File(base, "web").getPath());
            env.put("DORVIVEX_SECRET", secret);
            p = pb.start();
        } catch (Exception e) {
            // No process was stored yet, so p is null and finish() checks only the generation.
            finish(gen, null, "Node could not be started.\n\n" + Log.getStackTraceString(e));
            return;
        }

        synchronized (this) {
            if (gen != generation) { p.destroy(); return; } // stop() raced the extraction
            process = p;
        }
        // Cleared for each run so a failure message shows only this child's stderr.
        synchronized (tail) { tail.clear(); }
        Thread err = new Thread(() -> readStderr(p), "node-stderr");
        err.start();

        // Watchdog: if READY has not arrived in time, kill the child and report the failure.
        main.postDelayed(() -> {
            // Does nothing if the run was superseded, READY already arrived, or the process was
            // replaced.
            synchronized (this) { if (gen != generation || port > 0 || process != p) return; }
            // Reported before the child is destroyed: destroying it ends the stdout loop, whose exit
            // path then calls finish again, finds process no longer equal to p and returns, so
            // failed() fires once, with this text.
            finish(gen, p, "Node did not start within " + (READY_TIMEOUT_MS / 1000) + " s.\n\n" + tailText());
            p.destroy();
        }, READY_TIMEOUT_MS);

        // stdout: protocol lines (READY <port>, NOTICE <json>); anything else is logged.
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("READY ")) {
                    final int got;
                    try {
                        // Example: "READY 4000" gives 4000. A non-numeric value is logged and
                        // skipped, which leaves the watchdog armed.
                        got = Integer.parseInt(line.substring("READY ".length()).trim());
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "bad line from Node: " + line);
                        continue;
                    }
                    synchronized (this) {
                        if (gen != generation) continue; // killed mid-read
                        port = got;
                        // Clearing starting lets a later ensure() take the running() branch.
                        starting = false;
                    }
                    main.post(() -> {
                        Listener l = listener;
                        if (l != null) l.ready(openUrl(got), got, true);
                    });
                } else if (line.startsWith("NOTICE ")) {
                    try {
                        // Malformed JSON is silently dropped.
                        JSONObject n = new JSONObject(line.substring("NOTICE ".length()));
                        final String title = n.optString("title"), message = n.optString("message");
                        main.post(() -> {
                            Listener l = listener;
                            if (l != null) l.notice(title, message);
                        });
                    } catch (Exception ignored) {
                    }
                } else {
                    Log.i(TAG, line);
                }
            }
        } catch (IOException ignored) {
        }

        int code;
        try {
            // The stdout loop ended, so the code collects the exit status. The join gives the
            // stderr reader up to a second to finish filling the tail.
            code = p.waitFor();
            err.join(1000);
        } catch (InterruptedException e) {
            code = -1;
        }
        if (code == RESTART_CODE) {
            // This exit code asks for a restart: start a new process right away.
            synchronized (this) {
                // A stop() during the run wins, and no restart happens.
                if (gen != generation) return;
                process = null;
                port = 0;
                starting = true;
                // The new run gets its own generation, so this run's watchdog no longer matches.
                final int next = ++generation;
                new Thread(() -> run(next), "node-start").start();
            }
            return;
        }
        // If the watchdog already finished this run, this call returns without a second report.
        finish(gen, p, "Node stopped (exit code " + code + ").\n\n" + tailText());
    }

    private void finish(int gen, Process p, String text) {
        synchronized (this) {
            // Stale runs leave state alone, and so does a run with a non-null p whose process was
            // already replaced.
            if (gen != generation) return;
            if (p != null && process != p) return;
            process = null;
            port = 0;
            starting = false;
            // After stop(), state is cleared but no failure is reported.
            if (!wanted) return; // we stopped it ourselves
        }
        Log.e(TAG, text);
        main.post(() -> {
            Listener l = listener;
            if (l != null) l.failed(text);
        });
    }

    private void readStderr(Process p) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Log.i(TAG, line);
                synchronized (tail) {
                    tail.addLast(line);
                    while (tail.size() > TAIL_LINES) tail.removeFirst();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private String tailText() {
        synchronized (tail) {
            return String.join("\n", tail);
        }
    }

    // ---- asset extraction ----------------------------------------------------------

    /**
     * Extract assets/node into files/node, again only when the package's update time
     * differs from the one recorded in the .stamp file.
     */
    private File prepareAssets() throws Exception {
        File base = new File(app.getFilesDir(), "node");
        // lastUpdateTime changes with each install or update of the package, so a new build
        // triggers re-extraction.
        long stamp = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
        File stamped = new File(base, ".stamp");
        String want = Long.toString(stamp);
        if (stamped.exists() && new String(Files.readAllBytes(stamped.toPath()), StandardCharsets.UTF_8).equals(want)) {
            return base;
        }
        long t = System.currentTimeMillis();
        // The old tree is removed first so files dropped from the assets do not linger.
        deleteTree(base);
        copyAssets(app.getAssets(), "node", base);
        // The stamp is written last, so a copy that throws leaves no stamp and is redone on the
        // next start.
        Files.write(stamped.toPath(), want.getBytes(StandardCharsets.UTF_8));
        Log.i(TAG, "TIMING copy=" + (System.currentTimeMillis() - t));
        return base;
    }

    private static void copyAssets(AssetManager am, String from, File to) throws IOException {
        String[] names = am.list(from);
        // AssetManager.list returns an empty array for a file path, so an empty listing is copied
        // as a file and anything with entries is walked as a directory.
        if (names == null || names.length == 0) {
            to.getParentFile().mkdirs();
            try (InputStream in = am.open(from); OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        } else {
            to.mkdirs();
            for (String n : names) copyAssets(am, from + "/" + n, new File(to, n));
        }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // Children go first because File.delete fails on non-empty directories; delete failures
        // are ignored.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static String newSecret() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        // 32 bytes become 64 lowercase hex characters.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
