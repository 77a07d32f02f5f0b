/*
 * The phone's part of running the app under Robolectric, shared by Start and the tests: a WebView
 * package, the native library folder with libnode.so (a link to the machine's node, or to a given
 * program), and NodeService created when the app starts it and destroyed when the app stops it.
 */
package app.dorvivex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<NodeService> service;

    /** libnode links to the program to run as the server; null leaves libnode.so out. */
    Phone(Path libnode) throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Path lib = Files.createTempDirectory("lib");
        lib.toFile().deleteOnExit();
        if (libnode != null) Files.createSymbolicLink(lib.resolve("libnode.so"), libnode).toFile().deleteOnExit();
        app.getApplicationInfo().nativeLibraryDir = lib.toString();
        reset();
    }

    static Path node() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            File f = new File(dir, "node");
            if (f.canExecute()) return f.toPath();
        }
        throw new IllegalStateException("node is not on the PATH");
    }

    /** Stops the server and forgets NodeHost's instance, which outlives each test's Application. */
    static void reset() throws Exception {
        Field f = NodeHost.class.getDeclaredField("instance");
        f.setAccessible(true);
        NodeHost host = (NodeHost) f.get(null);
        if (host != null) host.stop();
        f.set(null, null);
    }

    /** Does what the phone does with the services that the app started or stopped. */
    void services() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            if (service == null) service = Robolectric.buildService(NodeService.class, started).create();
            service.startCommand(0, 1);
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    /** Runs the main looper and the services until done holds; fails after 20 s. */
    void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            services();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
