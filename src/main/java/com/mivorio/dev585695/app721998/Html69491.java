/*
 * Hosts one WebView screen that shows configured or bundled HTML, keeps it across recreation and
 * decides where each tapped link goes. onCreate sets up the WebView with two inner clients.
 * ChromeEventHandler answers storage-quota and geolocation prompts. PageNavigationClient tracks
 * page loads, blanks the page and offers Retry on load errors, and either lets the WebView load a
 * URL or hands it to another app. Geolocation prompts that need runtime permissions park their
 * callback and origin in fields that onRequestPermissionsResult consumes under request code 1. The
 * fields currentUrl, pageLoading and resumed tie the client's callbacks to the refresh menu item,
 * the Retry dialog and the lifecycle hooks.
 */
package com.mivorio.dev585695.app721998;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * The refresh menu item does two jobs: its expanded action view shows that a page is loading, and
 * selecting it reloads the current page.
 */
public class Html69491 extends MivorioActivity {
    /**
     * Assigned in onCreate and set back to null in onRenderProcessGone, so onKeyDown, the refresh
     * handler and invokeWebViewMethod test it before use.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so showRefreshProgress and onPageFinished check it
     * first.
     */
    MenuItem refreshItem;

    /**
     * WebChromeClient handling database quota growth and geolocation prompts for pages in the
     * WebView.
     */
    final class ChromeEventHandler extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates and ignores the current quota; an estimate
            // of 5 MB yields a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocationEnabled is false, the origin is denied at once and Android
            // permissions are never checked.
            if (geolocationEnabled) {
                // Check location permissions
                boolean fineLocationPermitted = ContextCompat.checkSelfPermission(Html69491.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Both fine and coarse location must already be granted for an immediate allow; if
                // either is missing, a runtime request follows.
                boolean coarseLocationPermitted = ContextCompat.checkSelfPermission(Html69491.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // If one of the permissions is not granted, request permission on the fly
                if (!(fineLocationPermitted && coarseLocationPermitted)) {
                    // Place the callback and the origin in some place global, so we can retrieve them at the Actvity's callback
                    pendingGeoCallback = callback;
                    // The WebView has to be answered later, so its callback and origin are kept
                    // for onRequestPermissionsResult; a second prompt before that answer
                    // overwrites the first pair.
                    pendingGeoOrigin = origin;
                    // Decide if user needs an explanation about the permission request
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html69491.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Html69491.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Yes, show Rationale explanation
                        String explanation = getString(R.string.location_permission_request);
                        // One listener serves both dialog buttons and tells them apart by the
                        // which argument.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Request code 1 is the value onRequestPermissionsResult
                                    // matches to answer the parked callback.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Opens up Android permission dialog for the user to grant/deny location
                                        ActivityCompat.requestPermissions(Html69491.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    // Declining in the rationale dialog answers the WebView
                                    // straight away with a denial that is not retained, so the
                                    // page may ask again.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies the location request without asking the Android permissions
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog with Back or an outside tap also denies, so the
                        // WebView is not left waiting for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Deny the location request
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html69491.this);
                        builder.setMessage(explanation)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // No need to explain, just ask Android permission
                        ActivityCompat.requestPermissions(Html69491.this, LOCATION_PERMISSIONS, 1);
                    }
                    // Returning here skips the immediate grant below; the answer arrives later
                    // through the dialog or the permission result.
                    return;
                }
                // All location permissions are already granted, so we can allow it
                callback.invoke(origin, true, false);
            } else {
                // With geolocation switched off, every origin is refused and the refusal is not
                // remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * WebViewClient holding navigation state: it updates currentUrl and pageLoading for the
     * activity and keeps lastUrl so a blank reload can replay the last hand-off.
     */
    final class PageNavigationClient extends WebViewClient {
        /**
         * Updated by every branch that handles, hands off or passes through a URL; the about:blank
         * branch of handleUrl reads it back.
         */
        String lastUrl = "";

        /**
         * Returning true tells the system the app has dealt with the lost renderer, so the app
         * keeps running with webView now null.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView's render process is gone, so release the WebView
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showOfflineDialog(final WebView view, String url) {
            // Only a failure of the page being shown triggers the dialog; a failing URL different
            // from currentUrl leaves the page as it is.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Loading about:blank replaces the error page; onPageStarted does not store
                // about:blank, so currentUrl still holds the failing URL for Retry.
                view.loadUrl("about:blank");
                // The dialog is shown only while the activity is in the foreground and not
                // finishing, since onPause clears resumed.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(Html69491.this);
                    dlg.setTitle("No Internet connection");
                    dlg.setMessage("Please check your connection and try again.");
                    dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry loads the remembered page again, not the blank placeholder now
                            // in the WebView.
                            if (currentUrl != null) view.loadUrl(currentUrl);
                        }
                    });
                    dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlg.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { // Start spinner
            if (!url.equals("about:blank")) // We should not store this as current page since on network error will return here
                currentUrl = url;
            // pageLoading lets onCreateOptionsMenu restore the spinner if the menu is built while
            // a load is in progress.
            pageLoading = true;
            showRefreshProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) { // Stop spinner
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // Pushes cookies from memory to storage after each page finishes.
            CookieSyncManager.getInstance().sync();
            // Once the blank placeholder has loaded, history is wiped, so canGoBack in onKeyDown
            // is false and Back goes to the activity's default handling.
            if (url.equals("about:blank")) view.clearHistory();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

	    /**
	     * Older callback: its failingUrl is compared with currentUrl inside showOfflineDialog.
	     */
	    @Override
	    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
	    	showOfflineDialog(view, failingUrl);
	    }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Newer callback funnels into the older one; that overload ignores the description, so
            // an empty one is passed.
            onReceivedError(view, error.getErrorCode(), "", request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: it is recorded as lastUrl and never loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            // Parses the string and shares handleUrl with the request-based overload, so both API
            // paths route links the same way.
            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * Records lastUrl before launching. Any exception, not only a missing activity, ends in
         * a false return; a hintResId of 0 suppresses the toast.
         */
        private boolean launchIntentAction(final String action, final Uri uri, final int hintResId) {
            // lastUrl is set before the launch, so a failed hand-off is still remembered for a
            // later about:blank replay.
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                if (hintResId != 0) {
                    Toast.makeText(getApplicationContext(), hintResId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean launchIntentFromUri(final Uri uri, final String scheme) {
            // Unlike launchIntentAction, every failure here shows the same generic toast.
            lastUrl = uri.toString();
            try {
                Intent i = IntentHelper.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself and false when it should.
         * lastUrl records the last URL handled or handed off, so the about:blank branch below
         * can retry it. When openExternally is set, sms and smsto are not handled here and fall
         * through to the external open.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // Order matters: the special URI check and the tel, mailto, geo, market and
            // vnd.youtube schemes are handled before openExternally is read, so they never load in
            // the WebView.
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Handle the special urls
            if (UriUtils.isMivorioUri(uri)) {
                // A special URI is always consumed; if it cannot be opened, a toast names its
                // display form.
                if (!IntentHelper.openMivorioUri(Html69491.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            // Handle "tel:" links by always loading them ignoring the open externally option
            if ("tel".equals(scheme)) {
                // The launch result is ignored and true is returned either way, so the WebView
                // never tries to load a tel link itself.
                launchIntentAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // Handle "sms:" or "smsto:" links unless they should be opened externally
            if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // sms and smsto links go through IntentHelper.createIntent with their scheme, not
                // through a fixed intent action.
                launchIntentFromUri(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            }
            // Handle "mailto:" links by always loading them ignoring the open externally option
            if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each pass a scheme-specific hint string that
                // becomes the toast when no app can take the intent.
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            // Handle "geo:" links by always loading them ignoring the open externally option
            if ("geo".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            // Handle market: links by always loading ignoring the open externally option
            if ("market".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            // Handle vnd.youtube: links by always loading them ignoring the open externally option
            if ("vnd.youtube".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // With openExternally set, every non-local URL that reaches this point is sent to
            // another app.
            if (openExternally) {
                String errUrlString = null;
                Uri errUri = null;
                // Try to open the uri externally
                try {
                    // Local uris are loaded in the webview
                    if (UriUtils.isLocalUri(uri)) {
                        // Local URIs stay in the WebView even in external mode.
                        lastUrl = urlString;
                        return false;
                    }
                    // errUri is assigned before the open attempt, so the catch block can report
                    // the converted URL when converting succeeded.
                    errUri = IntentBuilder.toExternalUri(uri);
                    errUrlString = errUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), errUrlString);
                    } catch (ActivityNotFoundException e) {
                        // A missing app only produces a toast; the URL still counts as handled and
                        // true is returned.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = errUrlString;
                    return true;
                } catch (Exception ex) {
                    // Show message about the failure
                    String msg = "";
                    // The failure message names the original URL for local URIs or when conversion
                    // itself threw, and the converted URL otherwise; lastUrl is set to match.
                    if (UriUtils.isLocalUri(uri)) {
                        msg = getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.getDisplayUrl(uri)));
                        lastUrl = urlString;
                    } else {
                        if (errUri != null) {
                            msg = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(errUri));
                            lastUrl = errUrlString;
                        } else {
                            msg = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                            lastUrl = urlString;
                        }
                    }
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    // Returning true after a failure keeps the WebView from loading the URL in
                    // place.
                    return true;
                }
            } else {
                // This asset directory URL is left to the WebView to load.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Check if the current url has an "unusal cheme" and if so, load it using the launchIntentFromUri() or launchIntentAction() methods
                    Uri prevUri = Uri.parse(lastUrl);
                    boolean isNonHttpScheme = false;
                    if (null != prevUri) {
                        // Check if the current url has a non-http scheme
                        String prevScheme = prevUri.getScheme();
                        // Same scheme set as the early branches above; a match means the last URL
                        // was handed to another app, not loaded.
                        isNonHttpScheme = "mivorio".equals(prevScheme) || "tel".equals(prevScheme) || "mailto".equals(prevScheme) ||
                                "geo".equals(prevScheme) || "market".equals(prevScheme) || "vnd.youtube".equals(prevScheme) ||
                                "sms".equals(prevScheme) || "smsto".equals(prevScheme);
                    }
                    // Replays the previous hand-off through handleUrl; otherwise lastUrl is loaded
                    // into the WebView again.
                    if (isNonHttpScheme) {
                        // We had non-http url which we cannot load using loadUrl so we try handleUrl()
                        handleUrl(view, prevUri);
                    } else {
                        // We tried to load a normal url again (this should not really happen) so we load it again
                        view.loadUrl(lastUrl);
                    }
                    // about:blank reached through navigation is never loaded here; true is
                    // returned after the replay.
                    return true;
                }
            }
            // Continue loading in webview normally
            lastUrl = urlString;
            // Plain web URLs fall through to here and load in the WebView.
            return false;
        }
    }

    private int pendingCode = -1;
    // If this flag is true, the url should be opened by an external application
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Parked with pendingGeoOrigin while a location permission request is pending; both are
     * cleared once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Last non-blank URL whose load started; used by Retry and the refresh item.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; gates the offline dialog.
     */
    private boolean resumed;

    /**
     * Expanding the refresh item's action view shows the progress state; onPageFinished collapses
     * it.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history and only reaches the activity when no earlier
        // entry remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Keeps the item so page callbacks can expand and collapse it later.
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has started, so the spinner is restored here.
        if (pageLoading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl is preferred to reload(), because after an error the WebView
                // shows about:blank and reload() would only reload that.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView work while the activity is hidden; the method is looked up by name.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared after the pause calls, so an error arriving from now on shows no dialog.
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    // Keeps track of the app theme the activity was created with
    int themeIndex = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacementType.CONTENT);
    }

    // Calls a WebView method by name, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod with no parameter types finds the public no-argument method; the catch
                // blocks below swallow a missing method or a failed call, so nothing happens in
                // that case.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /******************************************************************************************
     ** BASE CONFIGURATION
     */

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when the checker accepts this activity with the given
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**********************************************************************************
     ** ACTIVITY CONFIG
     */

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev585695.app721998.R.string.Html69491_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /******************************************************************************************
     * ACTIVITY SPECIFIC
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Save application theme
        if (themeIndex == -1) themeIndex = AppInfo.getThemeIndex(this);
        // Set navigator toolbar text
        setToolbarTitle(R.string.Html69491_activity_title);
        // Setup HTML WebView

        CookieSyncManager.createInstance(this);
        // The layout must contain this WebView id; each setting below goes through this reference.
        webView = (WebView) findViewById(R.id.webView1);
        // Register the WebChromeClient to be notified of database quota and geolocation requests
        webView.setWebChromeClient(new ChromeEventHandler());

        // Geolocation is switched on in the WebView settings only when the field allows it.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new PageNavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The database path is built from the package name under the app's private data directory.
        final String basePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath(basePath);
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed HTTP and HTTPS content runs in compatibility mode and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // The one zoomEnabled flag drives four settings; the on-screen zoom buttons are hidden
        // while pinch zoom stays on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are handed to an app that can view the URL with its MIME type instead
                // of being saved by the WebView.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    // With no viewer for that type, the URL is opened through
                    // IntentHelper.openUrl.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        Intent extras = getIntent();
        String initialScreen = "";
        if (extras != null) {
            // An optional extra names a page inside the bundled assets.
            initialScreen = extras.getStringExtra("com.mivorio.dev585695.app721998.NAVIGATION_PAGE");
        }
        // With no page extra, saved WebView state is restored when present; a first launch loads
        // the configured content string.
        if (null == initialScreen || "".equals(initialScreen)) {
            if (null != savedInstanceState) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html69491_webview_content));
            }
        } else {
            webView.loadUrl("file:///android_asset/Html69491" + initialScreen);
        }

        // Content advert
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacementType.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != webView) {
            // Saves WebView history so onCreate can restore it when no page extra is given.
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the location permission request (Android 6+)
        switch (requestCode) {
            // Matches the code passed to requestPermissions by the geolocation prompt.
            case 1: // LOCATION_PERMISSIONS
                // Use pendingCallback to invoke the geolocation callback
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    boolean allRequestedPermissionsGranted = true;
                    // An empty result array, as when the request is interrupted, counts as a
                    // denial.
                    if (grantResults.length > 0) {
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allRequestedPermissionsGranted = false;
                                break;
                            }
                        }
                    } else {
                        allRequestedPermissionsGranted = false;
                    }
                    // Allowed only if every requested permission was granted; the answer is not
                    // retained, so the page asks again next time.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allRequestedPermissionsGranted, false);
                    // Reset variables
                    pendingGeoCallback = null;
                    // Clearing both fields keeps a later result from answering a callback that has
                    // already been used.
                    pendingGeoOrigin = null;
                    return;
                }
                break;
        }
        // Other request codes, and code 1 with nothing pending, go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Fine and coarse location are requested together, matching the two checks in the geolocation
     * prompt.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
}
