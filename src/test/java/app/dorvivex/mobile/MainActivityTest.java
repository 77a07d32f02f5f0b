/*
 * The jobs of the app, each through MainActivity as Robolectric starts it with the phone's part and
 * the stand-in server, and the rules and error paths that they rest on.
 */
package app.dorvivex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test sets up its own Phone and MainActivity through launch, session or directly. The
 * Printer shadow is in place for every test, so any PrintManager.print call from the app lands in
 * Printer.job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Printer.class)
public class MainActivityTest {
    /**
     * These three fields are set by launch, or directly by a test, before any helper reads them; a
     * helper used earlier throws NullPointerException.
     */
    private Phone phone;
    private ActivityController<MainActivity> app;
    private WebView webView;

    /** Records the job that the app hands to PrintManager, which Robolectric does not shadow. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * This is static so the test can read it after the app's call. Tests that check it set it
         * to null first, because it keeps its value from one test to the next.
         */
        static String job;

        /**
         * This replaces PrintManager.print. It returns null, so the app gets no PrintJob back.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            return null;
        }
    }

    /**
     * This runs after every test, whether it passed or failed. That way a server process from one
     * test does not stay up, and NodeHost's kept instance does not carry into the next test's
     * Application.
     */
    @After
    public void leave() throws Exception {
        Phone.reset();
    }

    /**
     * A null libnode gives a library folder with no libnode.so, which the tests that need no
     * server use. setup() takes the activity through create, start, resume and visible before
     * webView is read.
     */
    private void launch(Path libnode) throws Exception {
        phone = new Phone(libnode);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        webView = app.get().getBridge().getWebView();
    }

    /** Launches the app with the stand-in server and returns the session URL that the WebView is given. */
    private String session() throws Exception {
        launch(Phone.node());
        // phone.until polls the URL while also idling the main looper and turning started services
        // into NodeService.
        phone.until(() -> webView.getUrl().contains("/__open?k="));
        return webView.getUrl();
    }

    private static String base(String url) {
        return url.substring(0, url.indexOf("/__open"));
    }

    private static HttpURLConnection get(String url, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 from /__open and its Location header stay visible
        // to the caller.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // Reading the status here sends the request at once. This matters for calls made only for
        // their effect, such as /exit, whose result is dropped.
        c.getResponseCode();
        return c;
    }

    /** Opens the session as the WebView does and returns the session cookie. */
    private static String cookie(String openUrl) throws Exception {
        // Only the name=value part before the first semicolon is kept, dropping the cookie's
        // attributes, so it can go back in a Cookie header. If no cookie is set this throws
        // NullPointerException.
        return get(openUrl, null).getHeaderField("Set-Cookie").split(";")[0];
    }

    private ShadowWebView shadow() {
        return shadowOf(webView);
    }

    /** Waits for the bundled page, once loaded, to be handed the failure text, and returns it. */
    private String failure(Runnable step) throws Exception {
        // On a failure, the WebView is expected to end up on this bundled page.
        String home = app.get().getBridge().getAppUrl();
        phone.until(() -> {
            step.run();
            // Robolectric loads no pages, so each round reports the bundled page as finished by
            // hand. This gives the app a loaded page to hand its failure text to.
            shadow().getWebViewClient().onPageFinished(webView, home);
            String js = shadow().getLastEvaluatedJavascript();
            // Only script calling window.dorvivexFailed counts; other evaluated script, such as
            // the Back query, keeps the loop going.
            return js != null && js.startsWith("window.dorvivexFailed && window.dorvivexFailed(");
        });
        assertEquals(home, shadow().getLastLoadedUrl());
        return shadow().getLastEvaluatedJavascript();
    }

    private List<ProcessHandle> servers() {
        // Servers are the child processes of the test's JVM whose command line holds the app's
        // files folder path. A process with no readable command line compares as empty and is
        // skipped.
        String files = phone.app.getFilesDir().getPath();
        return ProcessHandle.current().children()
                .filter(h -> h.info().commandLine().orElse("").contains(files)).collect(Collectors.toList());
    }

    private void toast(String text) throws Exception {
        // This polls until the latest toast has exactly this text, and fails after 20 s.
        phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- Start, leave and come back, restart ------------------------------------------------

    @Test
    public void startOpensTheSessionWithOneServer() throws Exception {
        phone = new Phone(Phone.node());
        // create().start() is used without resume, so the extra ensure() below comes while the
        // first start is still in flight.
        app = Robolectric.buildActivity(MainActivity.class).create().start();
        NodeHost.get(phone.app).ensure(); // a second ensure() while the start is in flight
        webView = app.get().getBridge().getWebView();
        phone.until(() -> webView.getUrl().contains("/__open?k="));
        String open = webView.getUrl();
        // The key must be exactly 64 lowercase hex digits.
        assertTrue(open, open.matches("http://127\\.0\\.0\\.1:\\d+/__open\\?k=[0-9a-f]{64}"));
        assertNotNull(shadowOf(phone.service.get()).getLastForegroundNotification());
        // This gives a second server time to appear; finding one child process shows both ensure()
        // calls shared a single start.
        Thread.sleep(500);
        assertEquals(1, servers().size());

        // The server takes the secret only.
        HttpURLConnection c = get(open, null);
        assertEquals(302, c.getResponseCode());
        assertEquals("/app", c.getHeaderField("Location"));
        // The same URL with a wrong key is refused with 403.
        assertEquals(403, get(open.replaceAll("k=.*", "k=0"), null).getResponseCode());

        // The /__open page leaves the history; the first /app page clears it.
        WebViewClient client = shadow().getWebViewClient();
        client.onPageFinished(webView, open);
        assertFalse(shadow().wasClearHistoryCalled());
        client.onPageFinished(webView, base(open) + "/app");
        assertTrue(shadow().wasClearHistoryCalled());
    }

    @Test
    public void leavingStopsTheServerOnlyAfter120Seconds() throws Exception {
        String open = session();
        shadow().getWebViewClient().onPageFinished(webView, base(open) + "/app");
        ProcessHandle server = servers().get(0);
        // Leaving here and coming back after 60 s must not stop anything. The next two minutes
        // pass with the activity started again, and the service must still be there.
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        app.restart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // services() would deliver a stop request if one had been made; the service still being
        // there shows none was.
        phone.services();
        assertNotNull(phone.service);
        assertTrue(server.isAlive());
        // Nothing was reloaded: no new session is waiting to clear the history.
        shadow().pushEntryToHistory(open);
        shadow().pushEntryToHistory(base(open) + "/app");
        shadow().getWebViewClient().onPageFinished(webView, base(open) + "/app");
        assertTrue(webView.canGoBack());

        // This time the full two minutes pass while the app is away, so the service is destroyed,
        // and NodeService.onDestroy stops the server.
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // This polls, since the destroy arrives through services() and the process exit takes its
        // own time.
        phone.until(() -> phone.service == null && !server.isAlive());
        assertFalse(NodeHost.get(phone.app).running());

        app.restart();
        // Coming back after a stop must open a fresh session, with a URL different from the first.
        phone.until(() -> webView.getUrl().contains("/__open?k=") && !webView.getUrl().equals(open));
        assertNotNull(phone.service);
    }

    @Test
    public void exitCode75RestartsWithTheSameSecret() throws Exception {
        String open = session();
        get(base(open) + "/exit?code=75", cookie(open));
        phone.until(() -> !webView.getUrl().equals(open));
        String again = webView.getUrl();
        // Only the part after k= is compared, so the port may change while the key must stay the
        // same.
        assertEquals(open.replaceAll(".*k=", ""), again.replaceAll(".*k=", ""));
        assertEquals(200, get(base(again) + "/app", cookie(again)).getResponseCode());
    }

    // ---- Failures -----------------------------------------------------------------------------

    @Test
    public void missingServerEndsOnTheBundledPage() throws Exception {
        // There is no libnode.so, so the server cannot be started at all.
        launch(null);
        assertTrue(failure(() -> { }).contains("Node could not be started."));
        // The bundled page must define the function that the failure script calls.
        String page = new String(phone.app.getAssets().open("public/index.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("window.dorvivexFailed = function (text)"));
    }

    @Test
    public void otherExitCodeEndsOnTheBundledPageWithStderr() throws Exception {
        String open = session();
        get(base(open) + "/exit?code=3", cookie(open));
        String js = failure(() -> { });
        // In the script the text is quoted, so each newline shows as \n and each slash as \/. The
        // exit line is followed by the lines the server wrote to stderr.
        assertTrue(js, js.contains("Node stopped (exit code 3).\\n\\nGET \\/__open\\nGET \\/exit"));
    }

    @Test
    public void serverWithoutReadyEndsAfter20Seconds() throws Exception {
        File script = File.createTempFile("silent", ".sh");
        script.deleteOnExit();
        // The script writes one stderr line, then sleeps without ever reporting ready.
        Files.writeString(script.toPath(), "#!/bin/sh\necho waiting >&2\nexec sleep 60\n");
        script.setExecutable(true);
        launch(script.toPath());
        // Each round moves the main looper clock on by 1 s. The app's 20 s limit therefore passes
        // after about 20 rounds, well inside Phone.until's 20 s of real time.
        String js = failure(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)));
        assertTrue(js, js.contains("Node did not start within 20 s.\\n\\nwaiting"));
    }

    // ---- Notices, Back ------------------------------------------------------------------------

    @Test
    public void noticeShowsADialog() throws Exception {
        String open = session();
        get(base(open) + "/notice?title=Backup&message=Done", cookie(open));
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Backup", shadowOf(dialog).getTitle().toString());
        assertEquals("Done", shadowOf(dialog).getMessage().toString());
        // The dialog's only checked button is the positive one, labelled OK.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void backAsksThePageThenTheHistoryThenLeaves() throws Exception {
        launch(null);
        // Two entries give the WebView a page to go back to.
        shadow().pushEntryToHistory("http://127.0.0.1:1/app");
        shadow().pushEntryToHistory("http://127.0.0.1:1/app/notes");
        app.get().getOnBackPressedDispatcher().onBackPressed();
        // Back first asks the page through script. Answering "true" means the page handled it, so
        // the history is left alone.
        shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(webView.canGoBack());
        app.get().getOnBackPressedDispatcher().onBackPressed();
        // Answering "false" lets the app go back one history entry.
        shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(webView.canGoBack());
        assertFalse(shadowOf(app.get()).isTaskMovedToBack());
        app.get().getOnBackPressedDispatcher().onBackPressed();
        // With no history left and the page answering "false", Back moves the task to the back.
        shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(app.get()).isTaskMovedToBack());
    }

    // ---- Downloads and saving from the page ---------------------------------------------------

    /** Captures what is written to the next entries in Downloads. */
    private ByteArrayOutputStream[] downloads(int count) {
        ByteArrayOutputStream[] out = new ByteArrayOutputStream[count];
        for (int i = 0; i < count; i++) {
            out[i] = new ByteArrayOutputStream();
            // Streams are registered for the IDs expected from the first count inserts into
            // Downloads, numbered from 1.
            Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Integer.toString(i + 1));
            shadowOf(phone.app.getContentResolver()).registerOutputStream(uri, out[i]);
        }
        return out;
    }

    private ContentValues inserted(int index) {
        // index counts inserts made since the test began.
        return shadowOf(phone.app.getContentResolver()).getInsertStatements().get(index).getContentValues();
    }

    @Test
    public void downloadsLandInDownloadsWithTheSessionCookie() throws Exception {
        String open = session();
        ByteArrayOutputStream[] out = downloads(1);
        Files.writeString(new File(phone.app.getFilesDir(), "data/notes.txt").toPath(), "hello");
        String url = base(open) + "/files/notes.txt";
        // The download is expected to reach the server only with the WebView's cookie for the URL.
        CookieManager.getInstance().setCookie(url, cookie(open));
        String disposition = get(url, cookie(open)).getHeaderField("Content-Disposition");
        shadow().getDownloadListener().onDownloadStart(url, "", disposition, "text/plain", 5);
        toast("Saved to Downloads: notes.txt");
        assertEquals("notes.txt", inserted(0).getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("text/plain", inserted(0).getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("hello", out[0].toString(StandardCharsets.UTF_8));

        // A blob: URL is not fetched or saved. The final count of one insert shows that neither
        // this call nor the failed one below inserts anything.
        shadow().getDownloadListener().onDownloadStart("blob:" + base(open) + "/x", "", null, "text/plain", 5);
        // With no cookies, the server refuses the download, and the app's toast carries the 401.
        CookieManager.getInstance().removeAllCookies(null);
        shadow().getDownloadListener().onDownloadStart(url, "", disposition, "text/plain", 5);
        phone.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Download failed: "));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"));
        assertEquals(1, shadowOf(phone.app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void saveFileDecodesAndMakesTheNameSafe() throws Exception {
        launch(null);
        ByteArrayOutputStream[] out = downloads(2);
        MainActivity.AndroidFiles files = (MainActivity.AndroidFiles) shadow().getJavascriptInterface("dorvivexAndroid");
        // "aGk=" is base-64 for "hi", and the slash in the name becomes an underscore.
        files.saveFile("a/b.txt", "text/plain", "aGk=");
        toast("Saved to Downloads: a_b.txt");
        assertEquals("hi", out[0].toString(StandardCharsets.UTF_8));
        // A blank name falls back to "file", and a null type falls back to
        // application/octet-stream.
        files.saveFile(" ", null, "aGk=");
        toast("Saved to Downloads: file");
        assertEquals("application/octet-stream", inserted(1).getAsString(MediaStore.Downloads.MIME_TYPE));
        // A single base-64 character cannot be decoded, so saving fails.
        files.saveFile("c.txt", "text/plain", "Q");
        toast("Saving failed: bad base-64");
    }

    // ---- Printing and theme -------------------------------------------------------------------

    @Test
    public void printLoadsTheHtmlThenPrintsUnderTheFileName() throws Exception {
        launch(null);
        MainActivity.PhoneUi ui = (MainActivity.PhoneUi) shadow().getJavascriptInterface("dorvivexPhone");
        Printer.job = null;
        ui.print("<p>notes</p>", "notes.pdf");
        // The print WebView is a private field, read through reflection.
        Field f = MainActivity.class.getDeclaredField("printing");
        f.setAccessible(true);
        WebView printing = (WebView) f.get(app.get());
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(printing).getLastLoadDataWithBaseURL();
        assertEquals("<p>notes</p>", loaded.data);
        // The HTML is loaded against the main WebView's current URL, so relative references
        // resolve as on the page.
        assertEquals(webView.getUrl(), loaded.baseUrl);
        // Nothing is printed until the HTML has finished loading.
        assertEquals(null, Printer.job);
        shadowOf(printing).getWebViewClient().onPageFinished(printing, loaded.baseUrl);
        // The job is named after the file name with ".pdf" removed.
        assertEquals("notes", Printer.job);
    }

    private void assertBars(boolean light) {
        Window window = app.get().getWindow();
        int color = ((ColorDrawable) window.getDecorView().getBackground()).getColor();
        // Light gives a white background; any other theme gives the dark colour.
        assertEquals(light ? 0xFFFFFFFF : 0xFF18191C, color);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(window, window.getDecorView());
        assertEquals(light, c.isAppearanceLightStatusBars());
        assertEquals(light, c.isAppearanceLightNavigationBars());
    }

    @Test
    public void themeSetsTheWindowAndBarsAndSurvivesAConfigurationChange() throws Exception {
        launch(null);
        MainActivity.PhoneUi ui = (MainActivity.PhoneUi) shadow().getJavascriptInterface("dorvivexPhone");
        MainActivity before = app.get();
        ui.setTheme("light");
        assertBars(true);
        // Any theme other than light, such as sepia, gives dark bars.
        ui.setTheme("sepia");
        assertBars(false);
        ui.setTheme("light");
        Configuration night = new Configuration(before.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // A switch to night mode must not recreate the activity or override the light theme the
        // page chose.
        app.configurationChange(night);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, app.get());
        assertBars(true);
    }

    // ---- Resources ----------------------------------------------------------------------------

    @Test
    public void rIdsNameTheLinkedResources() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Resource names with dots, such as styles, become underscores in R field names,
                // so dots are put back for style fields before comparing.
                String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
                String expected = "app.dorvivex.mobile:" + type.getSimpleName() + "/" + name;
                assertEquals(expected, RuntimeEnvironment.getApplication().getResources().getResourceName(field.getInt(null)));
            }
        }
    }
}
