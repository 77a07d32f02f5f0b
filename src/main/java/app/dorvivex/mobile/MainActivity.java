/*
 * Hosts the embedded server's web UI in the Capacitor WebView and connects it to Android. onCreate
 * wires the WebView: the JavaScript bridges, the page-load hooks, downloads and Back. onStart
 * starts NodeService and asks the shared NodeHost for a server. NodeHost's ready, failed and
 * notice callbacks arrive on the main thread and load the session URL, the bundled error page or a
 * dialog. onStop defers stopping the service through a static main-thread Runnable that the next
 * onStart cancels. Downloads and page-initiated saves both end in saveToDownloads on worker
 * threads and report through toast; printing and theme changes reach the UI thread through
 * PhoneUi.
 */
package app.dorvivex.mobile;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * dorvivex: a Capacitor WebView front for the embedded node server. The server's own UI
 * is the interface; this class gives it a window, a Back button, downloads, printing,
 * theme-matched system bars, and a foreground-service lifecycle.
 */
public class MainActivity extends BridgeActivity implements NodeHost.Listener {

    // Delay before the service is stopped once the activity has left the foreground.
    private static final long IDLE_STOP_MS = 120_000;
    /**
     * Main-looper handler shared by the deferred stop and toast, so worker threads can reach the
     * UI.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private NodeHost node;
    /**
     * Port whose page the WebView was last told to load; failed() resets it to 0 so the next
     * ready() never takes the no-reload shortcut.
     */
    private int shownPort;
    /**
     * Set by ready() and consumed only by the first loaded local-server page whose URL contains
     * "/app", so the /__open load itself does not clear history.
     */
    private boolean clearHistoryOnLoad;
    private boolean darkBars = true; // what the system bars currently show (the page default theme)
    private String pendingError;     // delivered to the bundled page's window.dorvivexFailed once it loads
    private long t0;                 // onCreate time, for startup timing
    private WebView printing;        // the offscreen WebView holding the page being printed
    private static Runnable idleStop; // pending deferred stop; static so it survives recreation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate so the TIMING logs include Bridge setup.
        t0 = SystemClock.elapsedRealtime();
        super.onCreate(savedInstanceState);
        // NodeHost is a process-wide singleton, so a recreated activity reattaches to the same
        // server.
        node = NodeHost.get(this);

        WebView wv = bridge.getWebView();
        wv.setBackgroundColor(0xFF1E1E1E); // dark background: no white flash before the page paints
        // The web UI saves files into Downloads through this.
        wv.addJavascriptInterface(new AndroidFiles(getApplicationContext()), "dorvivexAndroid");
        barsFor(true); // dark until the page reports its theme over dorvivexPhone.setTheme()
        // Phone-UI bridge: the page reports its theme (for the system bars) and hands
        // over HTML to print.
        wv.addJavascriptInterface(new PhoneUi(), "dorvivexPhone");
        wv.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once the bundled (non-local-server) page has loaded, hand it the
                // pending startup error.
                if (pendingError != null && !url.startsWith("http://127.0.0.1")) {
                    view.evaluateJavascript(
                            "window.dorvivexFailed && window.dorvivexFailed(" + JSONObject.quote(pendingError) + ")", null);
                    pendingError = null;
                }
                if (url.startsWith("http://127.0.0.1") && url.contains("/app") && clearHistoryOnLoad) {
                    clearHistoryOnLoad = false;
                    view.clearHistory(); // earlier pages should not be reachable by Back
                    // Logs milliseconds from onCreate to the first /app page.
                    Log.i(NodeHost.TAG, "TIMING loaded=" + (SystemClock.elapsedRealtime() - t0));
                }
            }
        });

        // Downloads: fetch the link with the WebView's cookie and put the bytes in the
        // phone's Downloads folder.
        wv.setDownloadListener((url, userAgent, disposition, mime, length) -> {
            if (url.startsWith("blob:")) return; // blob: URLs are not fetched here
            download(url, disposition, mime);
        });

        // Hardware/gesture Back: ask the page first; if it doesn't handle it, go back in
        // the WebView, and past the first page move the task to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                back();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cancels the stop that onStop scheduled; if the delay has already passed, the service is
        // simply started again below.
        if (idleStop != null) main.removeCallbacks(idleStop); // back before the deferred stop fired
        // Service first, then the node; while the service runs, the process stays alive.
        ContextCompat.startForegroundService(this, new Intent(this, NodeService.class));
        node.setListener(this);
        // Either starts the server or re-fires ready() with fresh=false, which ready() may then
        // ignore.
        node.ensure();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop the service only after a delay, so briefly leaving and returning keeps
        // the server running.
        Context app = getApplicationContext();
        // Captures the application context rather than the activity, since the Runnable is static
        // and can outlive this instance.
        idleStop = () -> app.stopService(new Intent(app, NodeService.class));
        main.postDelayed(idleStop, IDLE_STOP_MS);
    }

    @Override
    public void onDestroy() {
        // Keeps NodeHost from calling into a destroyed activity; a recreated one reattaches in
        // onStart.
        node.setListener(null);
        super.onDestroy();
    }

    @Override
    public void ready(String openUrl, int port, boolean fresh) {
        Log.i(NodeHost.TAG, "TIMING ready=" + (SystemClock.elapsedRealtime() - t0));
        String shown = bridge.getWebView().getUrl();
        if (!fresh && port == shownPort && shown != null && shown.startsWith("http://127.0.0.1:" + port)) {
            return; // returning to the app with the page still in memory: nothing to reload
        }
        shownPort = port;
        clearHistoryOnLoad = true; // nothing older should become reachable by Back
        // openUrl carries the shared secret that NodeHost also hands to the child process.
        bridge.getWebView().loadUrl(openUrl);
    }

    @Override
    public void failed(String text) {
        shownPort = 0;
        pendingError = text;
        // Back to the bundled page, which receives the error via window.dorvivexFailed.
        bridge.getWebView().loadUrl(bridge.getAppUrl());
    }

    @Override
    public void notice(String title, String message) {
        // Notices that arrive while the activity is finishing are dropped, not queued.
        if (isFinishing()) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    private void back() {
        WebView wv = bridge.getWebView();
        // The script yields true only when the page defines dorvivexHost.back and that reports
        // handling the press. A missing handler or any exception yields false, and the callback
        // receives the JSON text "true" or "false".
        wv.evaluateJavascript("(function(){try{return !!(window.dorvivexHost&&window.dorvivexHost.back&&window.dorvivexHost.back())}catch(e){return false}})()",
                handled -> {
                    if ("true".equals(handled)) return;
                    if (wv.canGoBack()) wv.goBack();
                    else moveTaskToBack(true); // not finish(): keep the node warm in the background
                });
    }

    // ---- Downloads ---------------------------------------------------------------

    private void download(String url, String disposition, String mime) {
        // The file name is derived from the Content-Disposition header, the URL and the MIME type.
        String name = URLUtil.guessFileName(url, disposition, mime);
        // Carry the WebView's cookie for the request.
        String cookie = CookieManager.getInstance().getCookie(url);
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                try (InputStream in = conn.getInputStream()) {
                    // The response's Content-Type wins; the listener's MIME type is used only when
                    // the response has none.
                    saveToDownloads(app, name, conn.getContentType() != null ? conn.getContentType() : mime, in);
                }
            } catch (Exception e) {
                // Any failure, including HTTP error statuses that make getInputStream throw, ends
                // in a toast posted from this worker thread.
                toast(app, "Download failed: " + e.getMessage());
            }
        }, "download").start();
    }

    /**
     * Shared by download() and AndroidFiles.saveFile; it runs on the caller's worker thread and
     * blocks until the stream is drained.
     */
    static void saveToDownloads(Context app, String name, String mime, InputStream in) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Downloads.DISPLAY_NAME, name);
        // Parameters after ';' are dropped, e.g. "text/plain; charset=utf-8" becomes "text/plain";
        // a null type falls back to application/octet-stream.
        v.put(MediaStore.Downloads.MIME_TYPE, mime != null ? mime.split(";")[0] : "application/octet-stream");
        // The entry stays pending, hidden from other apps, while bytes are written, and is
        // published by the update below.
        v.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri uri = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
        // insert returns null when the entry cannot be created; the throw sends the caller to its
        // failure toast.
        if (uri == null) throw new Exception("no room in Downloads");
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
            // A failed read or write removes the pending entry, so no hidden partial file stays.
            app.getContentResolver().delete(uri, null, null);
            throw e;
        }
        // Cleared first so the update changes only IS_PENDING.
        v.clear();
        v.put(MediaStore.Downloads.IS_PENDING, 0);
        app.getContentResolver().update(uri, v, null, null);
        toast(app, "Saved to Downloads: " + name);
    }

    // ---- Printing ---------------------------------------------------------------
    // The page's print button posts the already-rendered HTML here. It is loaded into a
    // throwaway offscreen WebView and the finished page's own PrintDocumentAdapter goes
    // to PrintManager.
    private void printHtml(String html, String fileName) {
        // A new WebView per print job; this runs on the UI thread because PhoneUi.print posts
        // here.
        final WebView wv = new WebView(this);
        printing = wv; // keep a reference so the WebView is not collected before printing
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (printing != view) return; // a newer print superseded this one
                // Example: "notes.pdf" gives job "notes" and a null name gives "dorvivex"; only a
                // trailing ".pdf" is removed.
                String job = fileName != null ? fileName.replaceAll("\\.pdf$", "") : "dorvivex";
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                // Runs after the HTML has finished loading, so the adapter prints the rendered
                // page.
                pm.print(job, view.createPrintDocumentAdapter(job), new PrintAttributes.Builder().build());
            }
        });
        // Same base URL as the shown page, so relative links in the HTML resolve against it.
        wv.loadDataWithBaseURL(bridge.getWebView().getUrl(), html, "text/html", "utf-8", null);
    }

    // ---- Theme → system bars --------------------------------------------------------
    // The page reports its theme through PhoneUi.setTheme; anything but "light" gives
    // dark bars.

    final class PhoneUi {
        @JavascriptInterface
        public void setTheme(String theme) {
            // JavaScript-interface methods run on a WebView background thread, so window work is
            // posted to the UI thread. Null or any value other than "light" counts as dark.
            runOnUiThread(() -> barsFor(!"light".equals(theme)));
        }

        @JavascriptInterface
        public void print(String html, String fileName) {
            // Posted for the same threading reason as setTheme; printHtml must create its WebView
            // on the UI thread.
            runOnUiThread(() -> printHtml(html, fileName));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-apply the current bar appearance once the configuration change has been laid out.
        getWindow().getDecorView().post(() -> barsFor(darkBars));
    }

    private void barsFor(boolean dark) {
        // Recorded so onConfigurationChanged can re-apply the last reported theme.
        darkBars = dark;
        View decor = getWindow().getDecorView();
        decor.setBackgroundColor(dark ? 0xFF18191C : 0xFFFFFFFF);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), decor);
        // A light bar appearance means dark icons, so dark pages get light icons and light pages
        // get dark ones.
        c.setAppearanceLightStatusBars(!dark);
        c.setAppearanceLightNavigationBars(!dark);
    }

    // ---- helpers ----------------------------------------------------------------

    static void toast(Context app, String msg) {
        // Called from download and save worker threads, so the Toast is shown from the main
        // looper.
        main.post(() -> Toast.makeText(app, msg, Toast.LENGTH_LONG).show());
    }

    /** Lets the page save files into the phone's Downloads folder. */
    static final class AndroidFiles {
        /**
         * Application context, so this bridge object does not hold on to the activity.
         */
        private final Context app;
        AndroidFiles(Context app) { this.app = app; }

        // A fresh thread per save, so the caller never waits on Downloads; failures are
        // reported by toast.
        @JavascriptInterface
        public void saveFile(String name, String mime, String base64) {
            new Thread(() -> {
                try {
                    // Malformed base64 throws here and ends in the failure toast.
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    // Slashes, backslashes and NUL become '_' and surrounding whitespace is
                    // trimmed, e.g. "a/b.txt" becomes "a_b.txt"; a null or blank name becomes
                    // "file".
                    String safe = name == null ? "" : name.replaceAll("[/\\\\\\x00]", "_").trim();
                    saveToDownloads(app, safe.isEmpty() ? "file" : safe, mime, new ByteArrayInputStream(bytes));
                } catch (Exception e) {
                    toast(app, "Saving failed: " + e.getMessage());
                }
            }, "save-file").start();
        }
    }
}
