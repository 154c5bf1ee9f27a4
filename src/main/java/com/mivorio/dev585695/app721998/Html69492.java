/*
 * Shows a WebView screen that loads one of three things: a bundled asset page named by an intent
 * extra, the saved WebView state, or a default URL from resources. Link taps go through a scheme
 * dispatcher that sends mivorio, tel, sms, mailto, geo, market and vnd.youtube links to other apps
 * through intents. The inner WebClient keeps the page being loaded in currentUrl and the last
 * handled link in lastUrl. It also shows a retry dialog when that page fails and keeps the toolbar
 * refresh item expanded while pageLoading is true. The inner ChromeClient answers page location
 * prompts, holding the callback and origin in geoCallback and geoOrigin until
 * onRequestPermissionsResult delivers the answer for request code 1. Lifecycle methods pause and
 * resume the WebView and cookie syncing and keep the resumed flag that gates the error dialog.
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

public class Html69492 extends MivorioActivity {

  /**
   * Both permissions are requested together at each request site, which matches
   * onGeolocationPermissionsShowPrompt needing both to be granted before it allows a page's
   * request.
   */
  private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  /**
   * Static, so one checker is shared by all instances of this screen; isParentReachable asks it
   * about this activity under a fixed key.
   */
  private static MivorioActivity.ReachabilityChecker reachability = new MivorioActivity.ReachabilityChecker();

  private int savedState = -1;
  /**
   * Set to null after a renderer crash, so the lifecycle, key and menu handlers check for null
   * before using it.
   */
  WebView webView;
  /**
   * While false, geolocation is left off in the WebView settings and every page location prompt is
   * refused at once without asking the user.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
   * onCreate.
   */
  private boolean zoomEnabled = true;
  /**
   * When true, sms links skip their own branch, and any non-local URL not caught by an earlier
   * scheme branch is opened in an outside app instead of inside the WebView.
   */
  private boolean openExternally = false;
  /**
   * True between onPageStarted and onPageFinished, so a menu built during a load can still show
   * the loading state.
   */
  private boolean pageLoading = false;
  /**
   * geoCallback and geoOrigin hold a pending WebView location request while the rationale dialog
   * or the system permission dialog is open.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  int themeIndex = -1;
  /**
   * The last URL whose load started, skipping about:blank, so the blank page loaded after an error
   * does not replace the page that Retry and Refresh reload.
   */
  private String currentUrl;

  @Override
  protected boolean isParentReachable() {
    return reachability.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html69492_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The theme index is looked up only while it still holds the -1 default.
    if (themeIndex == -1) {
      themeIndex = AppInfo.getThemeIndex(this);
    }

    setToolbarTitle(R.string.Html69492_activity_title);

    // The CookieSyncManager instance must exist before the getInstance calls in onPageFinished,
    // onPause and onResume.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    // Both clients are attached before any loadUrl below, so the first page already passes through
    // their callbacks.
    final WebClient webClient = new WebClient();
    webView.setWebViewClient(webClient);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    webView.getSettings().setLightTouchEnabled(true);

    webView.getSettings().setDatabaseEnabled(true);
    // Points web databases at the app's private databases directory, built from the package name.
    String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);
    webView.getSettings().setDomStorageEnabled(true);

    // Mixed content mode and the third-party cookie setting are only available from Lollipop on,
    // so older devices skip them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are hidden in every case.
    webView.getSettings().setDisplayZoomControls(false);

    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // The WebView does not fetch downloads itself: the URL and MIME type go to an app that views
    // that type, and if none exists the plain URL is opened through IntentHelper.
    webView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent,
                                  String contentDisposition, String mimetype,
                                  long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException ex) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String startPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      // getStringExtra gives null when the extra is missing, and the check below treats null the
      // same as empty.
      startPage = intent.getStringExtra("com.mivorio.dev585695.app721998.NAVIGATION_PAGE");
    }
    if (startPage != null && !startPage.equals("")) {
      String url = "file:///android_asset/Html69492" + startPage;
      webView.loadUrl(url);
    } else if (savedInstanceState != null) {
      // The extra is checked first, so an activity started with it loads that page again on
      // recreation instead of restoring its history.
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(getString(R.string.Html69492_webview_content));
    }

    // Loads a banner into contentAdLayout; onDelayedAdLoad repeats this same call.
    AdManager.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout),
        AdConfig.AdPlacementType.BANNER);
  }

  /**
   * Decides which links the WebView may load and reports load progress and failures back to the
   * activity's fields.
   */
  final class WebClient extends WebViewClient {
    /**
     * The last link this client loaded, launched or redirected. A later navigation to about:blank
     * uses it to decide between replaying a scheme link and reloading a page.
     */
    String lastUrl = "";

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    private void showConnectionError(final WebView view, final String url) {
      // Only a failure of the main page being loaded shows the dialog; failing sub-resources have
      // other URLs and are ignored. about:blank replaces the browser's error page.
      if (currentUrl != null && currentUrl.equals(url)) {
        view.loadUrl("about:blank");
        // The dialog is shown only while the activity is resumed and not finishing, so no dialog
        // is attached to a screen that is going away.
        if (resumed && !isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html69492.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              if (currentUrl != null) {
                // Retry reloads currentUrl, which still names the failed page because
                // onPageStarted ignores about:blank.
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      // Expands the refresh item only if the menu already exists; otherwise onCreateOptionsMenu
      // catches up through pageLoading.
      showRefreshProgress();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Writes cookies to storage after every finished page.
      CookieSyncManager.getInstance().sync();
      // Clearing history after the blank error page keeps Back from stepping onto it.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
      // The older callback passes the failing URL directly; both overloads hand off to the same
      // error path.
      showConnectionError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                final WebResourceError error) {
      error.getErrorCode();
      // This overload fires for sub-resources too; the URL match in showConnectionError keeps
      // those from raising the dialog.
      showConnectionError(view, request.getUrl().toString());
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is swallowed: the load is cancelled and the value is kept as lastUrl.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }
      return handleUrlScheme(view, Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
      // The request-based overload sends its URL to the same dispatcher as the string version.
      return handleUrlScheme(view, request.getUrl());
    }

    /**
     * Stores the URI as lastUrl before trying, so an about:blank that follows can replay it. It
     * returns false on any exception, after a toast when errorMessage is not 0; handleUrlScheme
     * ignores the result and still consumes the link.
     */
    private boolean launchIntentAction(String action, Uri uri, int errorMessage) {
      lastUrl = uri.toString();
      try {
        Intent i = new Intent(action, uri);
        startActivity(i);
      } catch (Exception e) {
        if (errorMessage != 0) {
          Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
      return true;
    }

    /**
     * Works like launchIntentAction, but IntentHelper builds the intent for the given scheme, and
     * a failure always shows the generic no-app toast.
     */
    private boolean startIntentWithScheme(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent i = IntentHelper.createIntent(uri, scheme);
        startActivity(i);
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * Returns true when the app takes over the link and false to let the WebView load it. Checks
     * run in this order: mivorio URIs, tel, sms and smsto (only while openExternally is false),
     * mailto, geo, market, vnd.youtube, external mode, a fixed asset URL, then about:blank.
     */
    private boolean handleUrlScheme(final WebView view, Uri originalUri) {
      // Some code to handle links of common app-based schemes like tel:, sms:, etc.
      String scheme = originalUri.getScheme();
      String originalUrl = originalUri.toString();

      // mivorio URIs are always consumed, even when opening them fails and only a toast is shown.
      if (UriUtils.isMivorioUri(originalUri)) {
        if (!IntentHelper.openMivorioUri(Html69492.this, originalUri)) {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(originalUri)),
              Toast.LENGTH_SHORT).show();
        }
        lastUrl = originalUri.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        // The phone number is pulled out and rebuilt into a URI for ACTION_DIAL, which opens the
        // dialer without placing the call.
        String phoneNumber = UriUtils.getPhoneNumber(originalUri);
        launchIntentAction(Intent.ACTION_DIAL,
            IntentBuilder.buildUri(phoneNumber, 5432),
            R.string.dialer_not_available);
        return true;
      } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        Uri fixedUri = IntentBuilder.buildUri(originalUri, 5432);
        startIntentWithScheme(fixedUri, scheme);
        return true;
      } else if ("mailto".equals(scheme)) {
        Uri fixedUri = IntentBuilder.buildUri(originalUri, 5418);
        launchIntentAction(Intent.ACTION_VIEW, fixedUri, R.string.no_email_clients_configured);
        return true;
      } else if ("geo".equals(scheme)) {
        Uri fixedUri = IntentBuilder.buildUri(originalUri, 5418);
        launchIntentAction(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_map_location);
        return true;
      } else if ("market".equals(scheme)) {
        Uri fixedUri = IntentBuilder.buildUri(originalUri, 5432);
        launchIntentAction(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_market_link);
        return true;
      } else if ("vnd.youtube".equals(scheme)) {
        Uri fixedUri = IntentBuilder.buildUri(originalUri, 5383);
        launchIntentAction(Intent.ACTION_VIEW, fixedUri, R.string.no_app_found_to_open_url);
        return true;
      } else if (openExternally) {
        Uri fallbackUri = null;
        String fallbackUrl = null;
        try {
          // Local URIs still load inside the WebView even in external mode.
          if (UriUtils.isLocalUri(originalUri)) {
            lastUrl = originalUrl;
            return false;
          }

          // A missing app only shows a toast; the link still counts as handled, and the converted
          // URL becomes lastUrl.
          fallbackUri = IntentBuilder.toExternalUri(originalUri);
          fallbackUrl = fallbackUri.toString();
          try {
            IntentHelper.openUrl(view.getContext(), fallbackUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                R.string.no_app_found_to_open_url,
                Toast.LENGTH_SHORT).show();
          }
          lastUrl = fallbackUrl;
          return true;
        } catch (Exception e) {
          // Continue out of block.
        }

        // Reached only if the conversion or opening above threw. If toExternalUri had already
        // returned, fallbackUri is non-null and the toast names the converted URL; otherwise it
        // names the original.
        if (UriUtils.isLocalUri(originalUri)) {
          // Dead end, not much we can do here.
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url,
                  UriUtils.formatUrl(UriUtils.getDisplayUrl(originalUri))),
              Toast.LENGTH_SHORT).show();
          lastUrl = originalUrl;
        } else if (fallbackUri != null) {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url,
                  UriUtils.getDisplayUrl(fallbackUri)),
              Toast.LENGTH_SHORT).show();
          lastUrl = fallbackUrl;
        } else {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url,
                  UriUtils.getDisplayUrl(originalUri)),
              Toast.LENGTH_SHORT).show();
          lastUrl = originalUrl;
        }
        // The link is consumed even when opening failed, so the WebView never loads it.
        return true;
      }

      // This exact asset URL always loads in the WebView untouched.
      if ("file:///android_asset/webkit/".equals(originalUrl)) {
        return false;
      }

      // On a navigation to about:blank the WebView goes back to lastUrl. If lastUrl used one of
      // the app-handled schemes, that link is dispatched again instead; for example, after a
      // mivorio link, lastUrl holds that link and the blank page reopens it through the mivorio
      // branch.
      if ("about:blank".equalsIgnoreCase(originalUrl)) {
        Uri prevUri = Uri.parse(lastUrl);

        boolean shouldOverride = false;
        if (prevUri != null) {
          String prevScheme = prevUri.getScheme();
          shouldOverride = "mivorio".equals(prevScheme) ||
              "tel".equals(prevScheme) ||
              "mailto".equals(prevScheme) ||
              "geo".equals(prevScheme) ||
              "market".equals(prevScheme) ||
              "vnd.youtube".equals(prevScheme) ||
              "sms".equals(prevScheme) ||
              "smsto".equals(prevScheme);
        }

        if (shouldOverride) {
          handleUrlScheme(view, prevUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }

      // Ordinary links are recorded and left for the WebView to load.
      lastUrl = originalUrl;
      return false;
    }
  }

  /**
   * Answers page requests for more storage and for location.
   */
  final class ChromeClient extends WebChromeClient {
    public void onExceededDatabaseQuota(String url,
                                        String databaseIdentifier, long currentQuota, long estimatedSize,
                                        long totalUsedQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {
      // Each overflow grants twice the page's estimate; for example, an estimate of 5 MB gives a
      // 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        boolean hasFineLocation = ContextCompat.checkSelfPermission(
                Html69492.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(
                Html69492.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // With both permissions already granted the page is allowed at once; the last argument
        // false means the WebView does not remember the decision.
        if (hasFineLocation && hasCoarseLocation) {
          callback.invoke(origin, true, false);
          return;
        }

        // Kept so the answer can be delivered later from a dialog button or from
        // onRequestPermissionsResult.
        geoCallback = callback;
        geoOrigin = origin;

        // When the system asks for an explanation, a rationale dialog comes first. OK starts the
        // system request, while Cancel or dismissing the dialog refuses the page at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(Html69492.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            ActivityCompat.shouldShowRequestPermissionRationale(Html69492.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
          String message = getString(R.string.location_permission_request);
          DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Html69492.this, locationPermissions, 1);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  geoCallback.invoke(geoOrigin, false, false);
                  break;
              }
            }
          };
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  geoCallback.invoke(geoOrigin, false, false);
              }
          };
          new android.support.v7.app.AlertDialog.Builder(Html69492.this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create().show();
        } else {
          // Without a rationale, the system permission dialog is shown directly.
          ActivityCompat.requestPermissions(Html69492.this, locationPermissions, 1);
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The WebView's state is saved only while it exists. After a renderer crash it is not written.
    if (webView != null) {
      webView.saveState(outState);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 1 with a pending callback is handled here; every other result goes to the
    // superclass.
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      boolean granted = false;
      // Access is granted only if at least one result came back and every result is granted; for
      // example, [GRANTED, DENIED] gives false, and an empty array also gives false.
      if (grantResults.length > 0) {
        granted = true;
        for (int grant : grantResults) {
          if (grant != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }
      }
      geoCallback.invoke(geoOrigin, granted, false);
      // Cleared so a later result cannot answer the same page request a second time.
      geoCallback = null;
      geoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * The expanded action view of the refresh item serves as the loading indicator; onPageFinished
   * collapses it.
   */
  protected final void showRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through WebView history first, and falls back to the default handling when there
    // is no history or the view was destroyed.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Stays null until the options menu is created, so both progress methods check for null before
   * using it.
   */
  MenuItem refreshItem;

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
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    if (pageLoading) {
      showRefreshProgress();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        // Refresh loads currentUrl rather than calling reload, so after the blank error page the
        // failed page is tried again; reload runs only when no page has started.
        if (webView != null) {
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
    // WebView's onPause and onResume are called through reflection, so they are skipped quietly
    // where the method cannot be found or called.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    // Cleared here so showConnectionError shows no dialog while the screen is paused.
    resumed = false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * True from onResume until onPause; the error dialog checks it.
   */
  private boolean resumed;

  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Looks up a public no-argument WebView method by name and calls it, ignoring lookup, access and
   * invocation failures; it does nothing once the view has been destroyed.
   */
  private void invokeWebViewMethod(String name) {
    if (webView != null) {
      try {
        WebView.class.getMethod(name).invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    // After the base class's handling, the banner is requested again into the same layout used in
    // onCreate.
    super.onDelayedAdLoad();
    AdManager.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout),
        AdConfig.AdPlacementType.BANNER);
  }

}
