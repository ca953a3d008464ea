/*
 * Robolectric tests drive the LawyerUp activity through launch, pause and resume, and its WebView
 * client, and check which switcher child is shown, which URL the WebView last loaded and which
 * intent was started. The @Before method reports Wi-Fi and mobile as disconnected, and a test then
 * marks one network connected before building the activity. Started intents are read one at a time
 * from the shadow application's queue, so a null result means nothing was launched since the
 * previous read.
 */
package com.gardano.lawyerup;

import static android.net.ConnectivityManager.*;
import static android.webkit.WebView.HitTestResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowWebView.createHitTestResult;

import android.content.Intent;
import android.net.*;
import android.webkit.*;
import android.widget.ViewSwitcher;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LawyerUpTest {
    private static final String HELP = "file:///android_asset/help.html";
    /**
     * Shadow of the test application: it queues started activities and can make startActivity
     * throw when no activity matches.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void network() {
        network(TYPE_WIFI, false);
        network(TYPE_MOBILE, false);
    }

    // Named as on a device: Robolectric's networks have no type name.
    private void network(int type, boolean connected) {
        // Arguments: no detailed state, subtype 0, available, then the requested connected flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
        // getNetworkTypeName gives a name such as "WIFI" for TYPE_WIFI.
        ReflectionHelpers.setField(info, "mTypeName", getNetworkTypeName(type));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(type, info);
    }

    private static LawyerUp start() {
        return Robolectric.buildActivity(LawyerUp.class).setup().get();
    }

    private static WebView webView(LawyerUp activity) {
        return activity.findViewById(R.id.webview);
    }

    private static int shown(LawyerUp activity) {
        return ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild();
    }

    @Test
    public void launchShowsLoadingScreenWithCookiesAccepted() {
        // Cookies are turned off first, so the assertion after launch shows the activity enables
        // them itself.
        CookieManager.getInstance().setAcceptCookie(false);
        // Child 0 is the loading screen and child 1 the loaded content, as the other tests assert.
        assertEquals(0, shown(start()));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void onlineOpensSiteInBrowser() {
        for (int type : new int[] {TYPE_WIFI, TYPE_MOBILE}) {
            // Resets both networks, so on the mobile pass Wi-Fi from the previous pass is no
            // longer reported connected.
            network();
            network(type, true);
            var controller = Robolectric.buildActivity(LawyerUp.class).setup();
            Intent intent = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://legal-help.example", intent.getDataString());
            ShadowWebView shadow = shadowOf(webView(controller.get()));
            // While the site opens externally, the WebView has loaded nothing yet.
            assertNull(shadow.getLastLoadedUrl());
            controller.pause().resume();
            // Resuming does not open the browser a second time.
            assertNull(app.getNextStartedActivity());
            assertEquals(HELP, shadow.getLastLoadedUrl());
        }
    }

    @Test
    public void offlineShowsBundledHelpWhenLoaded() {
        // Only Ethernet is connected, and the activity still loads the bundled help rather than
        // opening the site.
        network(TYPE_ETHERNET, true);
        LawyerUp activity = start();
        WebView webView = webView(activity);
        assertEquals(HELP, shadowOf(webView).getLastLoadedUrl());
        assertNull(app.getNextStartedActivity());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HELP);
        assertEquals(1, shown(activity));
    }

    @Test
    public void phoneNumberOpensDialerAndOtherLinksLoadInPlace() {
        WebView webView = webView(start());
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        // The tapped element is reported as a phone number, which decides how the client handles
        // the tel: URL.
        shadow.setHitTestResult(createHitTestResult(PHONE_TYPE, "555-0123"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555-0123"));
        Intent dial = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0123", dial.getDataString());

        app.checkActivities(true); // no dialer installed: startActivity throws
        // The link is still consumed when the dial intent cannot start, so the failure does not
        // reach the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555-0123"));

        shadow.setHitTestResult(createHitTestResult(SRC_ANCHOR_TYPE, null));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://x.example"));
    }

    @Test
    public void resumeReturnsToLoadingScreenAndReloadsHelp() {
        var controller = Robolectric.buildActivity(LawyerUp.class).setup();
        WebView webView = webView(controller.get());
        ShadowWebView shadow = shadowOf(webView);
        shadow.getWebViewClient().onPageFinished(webView, HELP);
        webView.loadUrl("http://x.example");

        controller.pause().resume();
        assertEquals(0, shown(controller.get()));
        assertEquals(HELP, shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        client.onPageFinished(webView, HELP);
        // A later page finishing does not send the switcher back to the loading screen.
        client.onPageFinished(webView, "http://x.example");
        assertEquals(1, shown(controller.get()));
    }
}
