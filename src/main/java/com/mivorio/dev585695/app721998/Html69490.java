/*
 * An activity that shows HTML in a WebView. It loads a bundled asset page named by an intent
 * extra, or else the saved WebView state, or else a default URL from resources. HtmlWebViewClient
 * tracks the current and last URLs, shows refresh progress on the menu item, offers a retry dialog
 * when the main page fails, and sends links with special schemes to other apps. HtmlChromeClient
 * grows storage quotas and answers geolocation prompts; a prompt that needs a runtime permission
 * is parked in geoCallback and geoOrigin until onRequestPermissionsResult answers it under request
 * code 1.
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
import android.view.KeyEvent;
import android.view.Menu;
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

public class Html69490 extends MivorioActivity {
    /**
     * Holds the last URL that started loading, other than about:blank. Refresh and the Retry
     * button reload it, and a load error only brings up the dialog when the failing URL equals it.
     */
    private String currentUrl;
    /**
     * Both location permissions are requested together under request code 1, which is the case
     * onRequestPermissionsResult matches.
     */
    private static final String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /**
     * Static, so one checker serves every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    MenuItem refreshMenuItem;
    /**
     * True between onResume and onPause; showConnectionError builds its dialog only while this
     * holds.
     */
    private boolean resumed;
    /**
     * -1 marks the index as not yet resolved; onCreate fills it from AppInfo.
     */
    int themeIndex = -1;
    private int cachedTheme = -1;

    /**
     * When true, handleUrl hands non-local URLs to outside apps instead of the WebView, and
     * sms/smsto links skip their own branch and take that path too.
     */
    private boolean openExternally = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load can still
     * show progress.
     */
    private boolean pageLoading = false;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html69490_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme index is fetched only while it still holds -1.
        if (themeIndex==-1)
        {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        setToolbarTitle(R.string.Html69490_activity_title);

        // The CookieSyncManager instance has to exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        // The same flag gates onGeolocationPermissionsShowPrompt, which denies every prompt while
        // it is false.
        if(geolocationEnabled)  {
           webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content and third-party cookies are only set on Lollipop and later; older
            // releases keep their defaults.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // zoomEnabled drives pinch zoom, zoom support and the wide-viewport overview layout
        // together, while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);


        // A download is handed to any app that views the URL with its MIME type. If none resolves,
        // IntentHelper.openUrl gets the raw URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navPage = "";

        Intent intent = this.getIntent();
        if (intent != null)
            navPage = intent.getStringExtra("com.mivorio.dev585695.app721998.NAVIGATION_PAGE");

        if (navPage != null && !navPage.equals("")) {
            String url = "file:///android_asset/Html69490" + navPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Html69490_webview_content));
        // Places a banner in contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacementType.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle withState) {
            super.onSaveInstanceState(withState);
            // Saves the back/forward list so onCreate can rebuild it with restoreState when no
            // navigation extra is given.
            if (webView != null)
                webView.saveState(withState);

    }

    /**
     * Holds a geolocation prompt waiting on a runtime permission answer; both are set together in
     * onGeolocationPermissionsShowPrompt.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is consumed here only while a prompt is pending. Otherwise control
            // falls into the default branch.
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    // Starts false, so an empty grantResults counts as a denial. For example,
                    // {GRANTED, DENIED} breaks out with false.
                    boolean allGranted = false;
                    if (grantResults.length > 0) {
                        allGranted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    }

                    // Passing false for retain keeps the WebView from remembering the decision.
                    // Both fields are then cleared so a later result cannot answer the same prompt
                    // twice.
                    geoCallback.invoke(geoOrigin, allGranted, false);

                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                // no pending geolocation request: fall through
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it.
     * Before the menu exists this does nothing, and onCreateOptionsMenu catches up through
     * pageLoading.
     */
    protected final void showRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back steps through WebView history first and only reaches the activity when no history
        // is left. The null check covers the WebView being dropped after its renderer died.
        if( (keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack() )
        {
            webView.goBack();
            return true;
        }
        else
            return super.onKeyDown(keyCode,event);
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can expand and collapse its action view.
        refreshMenuItem = menu.findItem(R.id.refresh);

        if (pageLoading)
            showRefreshProgress();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

       if (item.getItemId() == R.id.refresh)
		{
            if (webView != null)
            {
                // currentUrl is used instead of reload() because after an error the WebView shows
                // about:blank. reload() would only reload that blank page, while currentUrl still
                // holds the failed page.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
			return true;
		}
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Called by reflection through invokeWebViewMethod, which ignores any failure.
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while paused and starts again in onResume.
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacementType.BANNER);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView.
     * NoSuchMethodException, IllegalAccessException and InvocationTargetException are all
     * swallowed, so a missing method is a no-op, and a null webView skips the call.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException nsmex) {
            } catch (IllegalAccessException iaex) {
            } catch (InvocationTargetException itex) {
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    final class HtmlWebViewClient extends WebViewClient {
        /**
         * The most recent link target handleUrl dealt with; the about:blank branch replays it.
         */
        String lastUrl = "";

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Once the renderer is gone the WebView cannot be used again, so it is destroyed and
            // the field nulled. Returning true tells the system the app handled the loss.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        private void showConnectionError(final WebView view, String failedUrl) {
            // Only failures of the main page URL react; errors for other URLs are ignored. The
            // page is swapped for about:blank, and because onPageStarted skips about:blank,
            // currentUrl keeps the failed URL for Retry.
            if (currentUrl != null && currentUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");
                // The dialog is built only while the activity is resumed and not finishing;
                // otherwise the blank page is left without a prompt.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html69490.this);
                    alert.setTitle("No Internet connection");
                    alert.setMessage("Please check your connection and try again.");
                    alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.create().show();
                }
            }
        }



        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the error placeholder never overwrites the URL that Retry
            // and refresh depend on.
            if (!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            showRefreshProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

            // Cookies are flushed after each finished page.
            CookieSyncManager.getInstance().sync();

            // Once the placeholder finishes, history is cleared, so canGoBack reports false and
            // back leaves the activity instead of returning to the blank page.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        /**
         * This overload receives the URL string, and the request-based overload below takes it
         * from the request; both end in showConnectionError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error)
        {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Passes through, so the WebView loads every request itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both shouldOverrideUrlLoading overloads end in handleUrl; this one receives the Uri
         * directly.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrl(webView, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed without loading, and it is recorded in lastUrl as
            // is.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(webView, uri);
        }

        /**
         * Records lastUrl before trying, then starts an activity for the action and uri. On any
         * exception it shows the warning toast, unless the resource is 0, and returns false.
         * handleUrl ignores this result and returns true either way.
         */
        private boolean launchIntentAction(String action, Uri uri, int warningResource) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception ex) {
                if (warningResource != 0)
                    Toast.makeText(getApplicationContext(), warningResource, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Same pattern as launchIntentAction, but the intent comes from IntentHelper.createIntent
         * with the scheme, and a failure always shows the generic no-app toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the link is consumed and the WebView must not load it, false to let
         * the WebView load it. Checks run in order: mivorio URIs, app schemes, the openExternally
         * path, the asset directory, about:blank, and then plain loading. For example, tel:555
         * opens the dialer and returns true, while an http link with openExternally false stores
         * lastUrl and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlText = uri.toString();
            // mivorio: URIs are always consumed, even when no app opens them, so the WebView never
            // tries to load them itself.
            if (UriUtils.isMivorioUri(uri))
            {
                boolean launched = IntentHelper.openMivorioUri(Html69490.this, uri);
                if (!launched)
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // The number is pulled out of the URI and rebuilt into a fresh URI for the dial
                // intent.
                String phoneNumber = UriUtils.getPhoneNumber(uri);
                launchIntentAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(phoneNumber, 5432), R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(IntentBuilder.buildUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                Uri androidUri = null;
                String targetUrl = null;
                try {
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = urlText;
                        return false;
                    } else {
                        androidUri = IntentBuilder.toExternalUri(uri);
                        targetUrl = androidUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), targetUrl);
                        } catch (ActivityNotFoundException anfex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = targetUrl;
                        return true;
                    }
                } catch (Exception ex) {
                    if (UriUtils.isLocalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlText;
                    } else if (androidUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(androidUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = targetUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlText;
                    }
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlText))
            {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlText))
            {
                uri = Uri.parse(lastUrl);
                boolean processable = false;
                if (uri != null)
                {
                    scheme = uri.getScheme();
                    processable = "mivorio".equals(scheme) ||  "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) ||
                            "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) || "smsto".equals(scheme);
                }

                if (processable)
                    handleUrl(view, uri);
                else
                    view.loadUrl(lastUrl);
                return true;
            } else {
                lastUrl = urlText;
                return false;
            }
        }
    }



    final class HtmlChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback)
        {
            // With geolocation off, every prompt is denied and not retained.
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
            } else {
                // Location is granted at once only when both fine and coarse permissions are
                // already held.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html69490.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html69490.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {

                    // Should we show an explanation?
                    geoCallback = callback;
                    // The prompt is stored before any dialog or request, so the dialog listeners
                    // or onRequestPermissionsResult can answer it later.
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html69490.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html69490.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show an expanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 routes the result to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html69490.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale answers the pending prompt with
                                        // a denial without asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onDialogCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also answers the prompt
                                // with a denial.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        // Rationale dialog; the same click listener serves both buttons
                        new android.support.v7.app.AlertDialog.Builder(Html69490.this).
                                setMessage(rationale).
                                setPositiveButton(android.R.string.ok, onDialogClickListener).
                                setNegativeButton(android.R.string.cancel, onDialogClickListener).
                                setOnCancelListener(onDialogCancelListener).
                                create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Html69490.this, locationPermissions, 1);
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate and set to null after a render process loss, which is why most callers
     * check it first.
     */
    WebView webView;

    /**
     * Gates both the WebView geolocation setting and the prompt handling in HtmlChromeClient.
     */
    private boolean geolocationEnabled = false;
    /**
     * Read once in onCreate to configure every zoom-related WebView setting.
     */
    private boolean zoomEnabled = true;
}
