/*
 * The app's start: Robolectric, its host, launches MainActivity with the phone's part; the start
 * prints the session URL that the WebView is given, then leaves the app, which stops the server.
 * Run with `mvn -B -q test -Dtest=Start`.
 */
package app.dorvivex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone(Phone.node());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = app.get().getBridge().getWebView();
        phone.until(() -> webView.getUrl().contains("/__open?k="));
        System.out.println(webView.getUrl());
        app.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        phone.until(() -> phone.service == null);
        app.destroy();
    }
}
