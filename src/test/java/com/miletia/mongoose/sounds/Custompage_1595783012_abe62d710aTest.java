/*
 * Drives the web page screen through Robolectric's WebView shadow, calling the installed
 * WebViewClient, chrome client and download listener directly in place of the browser engine.
 * Tests cover launch and state restore, link routing, load errors with retry, the refresh item's
 * progress view, Back through history, the location prompt, downloads, and intents that no app can
 * handle. start builds a new activity and reassigns activity, webView, shadowWebView and client,
 * so after a restart a test must use these fields afresh.
 */
package com.miletia.mongoose.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Custompage_1595783012_abe62d710aTest {

    private static final String HOME = "file:///android_asset/Custompage_1595783012_abe62d710a/index.html";
    private static final String PAGE = "https://example.com/page";

    private Custompage_1595783012_abe62d710a activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    private void start(Intent intent, Bundle savedState) {
        ActivityController<Custompage_1595783012_abe62d710a> controller =
                Robolectric.buildActivity(Custompage_1595783012_abe62d710a.class, intent);
        // With a bundle, the activity is set up as if recreated from saved state.
        activity = (savedState == null ? controller.setup() : controller.setup(savedState)).get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
    }

    @Before
    public void setUp() {
        // Android starts the launcher activity that the manifest names.
        start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.miletia.mongoose.sounds"), null);
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensWithTitleAndItsPage() {
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(activity.getComponentName(), activity.getIntent().getComponent());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Sounds", toolbar.getTitle().toString());
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());
        // The app's one screen is its own home: no Up.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        webView.loadUrl(PAGE);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        start(new Intent(), state);
        // The saved history is restored instead of loading the page.
        assertNull(shadowWebView.getLastLoadedUrl());

        // A NAVIGATION_PAGE extra wins over the restored history, and its path is joined to the
        // screen's asset folder.
        start(new Intent().putExtra("com.miletia.mongoose.sounds.NAVIGATION_PAGE", "/other.html"), state);
        assertEquals("file:///android_asset/Custompage_1595783012_abe62d710a/other.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void linksOpenOutsideWhileLocalPagesStayIn() {
        // Returning true means the screen handled the link itself: a tel link becomes a dial
        // intent for the same number.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555-0100"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());

        // By default, an outside web page is handed to another app with a view intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGE));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE, view.getDataString());

        // Returning false lets the WebView load one of the app's own pages itself, and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, HOME));
        assertNull(nextStarted());

        // An andromo link names a screen class and a page, and starts that screen with the path as
        // its NAVIGATION_PAGE.
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://Custompage_1595783012_abe62d710a/other.html"));
        Intent screen = nextStarted();
        assertEquals(Custompage_1595783012_abe62d710a.class.getName(), screen.getComponent().getClassName());
        assertEquals("/other.html", screen.getStringExtra("com.miletia.mongoose.sounds.NAVIGATION_PAGE"));
    }

    @Test
    public void failedLoadBlanksPageAndRetryReloads() {
        // The page has to be started first, so that the error is recognised as a failure of the
        // main page. Its view is then blanked and a dialog offers a retry.
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", PAGE);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry's reload is checked only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsCurrentPageAndShowsProgressWhileLoading() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // While a page loads, the refresh item carries an action view for progress, which is
        // removed when the page finishes.
        client.onPageStarted(webView, PAGE, null);
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, PAGE);
        assertNull(refresh.getActionView());

        // HOME is loaded directly, yet refresh reloads PAGE, the page whose start the screen last
        // saw.
        webView.loadUrl(HOME);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    /**
     * Sends both the down and the up event, so that Back is handled whichever of the two the
     * activity acts on.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        // With two history entries, the first Back steps back once and the screen stays open; the
        // second leaves.
        webView.clearHistory();
        shadowWebView.pushEntryToHistory(HOME);
        shadowWebView.pushEntryToHistory(PAGE);
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
        // With its renderer gone the page's view is dropped, and Back still leaves.
        client.onRenderProcessGone(webView, null);
        pressBack();
    }

    @Test
    public void locationRequestIsDeniedWhileGeolocationIsOff() {
        // The allow slot starts true, so a denial has to overwrite it; the second slot shows the
        // callback ran at all.
        final boolean[] answer = {true, false};
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = allow;
                        answer[1] = true;
                    }
                });
        assertTrue(answer[1]);
        assertFalse(answer[0]);
    }

    @Test
    public void downloadOpensInViewer() {
        // The download is handed to a viewer app with its MIME type.
        shadowWebView.getDownloadListener().onDownloadStart("https://example.com/a.mp3", "agent", "", "audio/mpeg", 10);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mpeg", intent.getType());
    }

    @Test
    public void failedSubresourceShowsNoDialogAndMissingAppGivesToast() {
        client.onPageStarted(webView, PAGE, null);
        // This error belongs to an image on the page, not the page itself: no dialog appears and
        // the view isn't blanked, so the launch page is still the last one loaded.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", PAGE + "/image.png");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(HOME, shadowWebView.getLastLoadedUrl());

        // Makes starting an activity fail when no app resolves the intent, which brings out the
        // screen's toasts for a map link and an unknown screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=park"));
        assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "andromo://NoSuchScreen"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutBlankReturnsToLastPageWhenLinksStayIn() throws Exception {
        // Setting the private flag to false keeps outside links inside the view: PAGE loads in
        // place, and a blank page is caught and replaced by reloading the last page.
        java.lang.reflect.Field openExternally = Custompage_1595783012_abe62d710a.class.getDeclaredField("openExternally");
        openExternally.setAccessible(true);
        openExternally.set(activity, false);
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }
}
