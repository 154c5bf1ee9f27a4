/*
 * Opens each of four Html screens under Robolectric and calls the WebViewClient the screen
 * installed, as the WebView would. It then checks the toolbar, loaded URLs, started intents,
 * toasts and dialogs. Links come from the screen's own start page asset, so each index.html must
 * hold tel:, mailto:, mivorio: and page2.html links. open replaces activity, webView,
 * shadowWebView and client together, and any test that calls it again works on the new screen from
 * then on.
 */
package com.mivorio.dev585695.app721998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The four Html screens, each driven through its own WebViewClient as the WebView drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Html69490"}, {"Html69491"}, {"Html69492"}, {"Html69494"}});
    }

    /**
     * Not final, because the mivorio link test switches it to the screen the link names.
     */
    private String screen;
    private Application application;
    private Activity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private String startUrl;

    public HtmlScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // With checkActivities on, starting an activity that nothing resolves throws, so each
        // intent a screen starts must resolve.
        shadowOf(application).checkActivities(true);
        // The start page is index.html in the asset folder named after the screen.
        startUrl = "file:///android_asset/" + screen + "/index.html";
        open(new Intent());
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idled so work posted during setup, such as the first load, has run before the WebView is
        // read.
        ShadowLooper.idleMainLooper();
        webView = (WebView) activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        // The client the screen set on the WebView; the tests call its methods directly.
        client = shadowWebView.getWebViewClient();
    }

    @Test
    public void startPageLoads() throws Exception {
        String title = activity.getString(activity.getResources().getIdentifier(
                screen + "_activity_title", "string", activity.getPackageName()));
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(startUrl, shadowWebView.getLastLoadedUrl());
        // The page is read from the asset itself, not from the WebView.
        assertTrue(startPage().contains("<title>"));
    }

    @Test
    public void phoneAndMailLinksGoToTheirAppsOrToast() throws Exception {
        String tel = link("tel:");
        String mail = link("mailto:");
        // These components exist only in the shadow package manager, so that the dial and mail
        // intents resolve.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        addResolver(packageManager, dialer, Intent.ACTION_DIAL, "tel");
        addResolver(packageManager, mailer, Intent.ACTION_VIEW, "mailto");

        // true means the link is kept out of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(tel)));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel", started.getData().getScheme());
        // The dial intent carries the same number as the link.
        assertEquals(Uri.parse(tel).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
        assertTrue(client.shouldOverrideUrlLoading(webView, request(mail)));
        started = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(mail, started.getDataString());
        assertEquals(0, ShadowToast.shownToastCount());

        // No app for them: each link still stays out of the WebView and a toast tells why.
        packageManager.removeActivity(dialer);
        packageManager.removeActivity(mailer);
        assertTrue(client.shouldOverrideUrlLoading(webView, request(tel)));
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, request(mail)));
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(application).getNextStartedActivity());

        // A page of the screen's own folder loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(resolve(link("page2.html")))));
    }

    @Test
    public void mivorioLinkOpensTheScreenItNames() throws Exception {
        Uri link = Uri.parse(link("mivorio:"));
        assertTrue(client.shouldOverrideUrlLoading(webView, request(link.toString())));
        Intent started = shadowOf(application).getNextStartedActivity();
        // The link's host names the target screen class in this package.
        assertEquals(getClass().getPackage().getName() + "." + link.getHost(), started.getComponent().getClassName());

        screen = link.getHost();
        open(started);
        // An empty path opens that screen's index.html; otherwise the path is taken within that
        // screen's folder.
        String page = link.getPath().isEmpty() ? "/index.html" : link.getPath();
        assertEquals("file:///android_asset/" + screen + page, shadowWebView.getLastLoadedUrl());

        // A link that names no screen starts nothing and says so.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mivorio://Nowhere/page.html")));
        assertNull(shadowOf(application).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://Nowhere/page.html"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsProgressAndReloadsTheCurrentPage() throws Exception {
        String page2 = resolve(link("page2.html"));
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // onPageStarted expands the refresh action view and onPageFinished collapses it.
        client.onPageStarted(webView, page2, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(webView, page2);
        assertFalse(refresh.isActionViewExpanded());

        webView.loadUrl(startUrl);
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
        // Refresh must reload page2, the page the client last saw, not the URL last passed to
        // loadUrl.
        assertEquals(page2, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() throws Exception {
        shadowWebView.setCanGoBack(true);
        pressBack();
        // Back with history goes back once in the WebView, and the activity stays open.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowWebView.setCanGoBack(false);
        pressBack();
        // The count is still 1, so the second Back left the screen instead of going back.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // A dead renderer takes the WebView with it; Back then just leaves.
        open(new Intent());
        // true tells the WebView the client handled the renderer's loss.
        assertTrue(client.onRenderProcessGone(webView, null));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedMainPageShowsOfflineDialogAndRetryReloads() {
        client.onPageStarted(webView, startUrl, null);
        // A failed image of the page is not the page failing.
        client.onReceivedError(webView, request("file:///android_asset/" + screen + "/missing.png"), error());
        assertEquals(startUrl, shadowWebView.getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, request(startUrl), error());
        // Only the main page's failure replaces the page with about:blank.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
        // Finishing the blank page clears history, so Back does not return to the failed page.
        assertTrue(shadowWebView.wasClearHistoryCalled());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Retry loads the start page again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(startUrl, shadowWebView.getLastLoadedUrl());
    }

    private void pressBack() {
        // Down then up, as a real key press arrives.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String startPage() throws Exception {
        try (InputStream in = activity.getAssets().open(screen + "/index.html")) {
            // "\\A" as the delimiter makes next() return the whole stream.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The first link of the start page that begins with the given text. */
    private String link(String prefix) throws Exception {
        // Captures the href value up to its closing quote; the prefix is quoted so its characters
        // match literally.
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(startPage());
        assertTrue(screen + " start page links " + prefix, m.find());
        return m.group(1);
    }

    private String resolve(String relative) {
        // Keeps everything up to and including the last '/', so "page2.html" resolves inside the
        // screen's own folder.
        return startUrl.substring(0, startUrl.lastIndexOf('/') + 1) + relative;
    }

    private static void addResolver(ShadowPackageManager packageManager, ComponentName app, String action, String scheme) {
        packageManager.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // startActivity treats implicit intents as carrying the default category, so the filter
        // must list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(app, filter);
    }

    /** A main-frame request for a link the user tapped. */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Every request built here is main-frame, so the error test relies on the client
            // telling the page from the image by URL alone.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // A host lookup failure, the error an offline device reports.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
