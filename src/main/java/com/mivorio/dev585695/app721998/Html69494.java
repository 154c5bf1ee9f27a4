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

public class Html69494 extends MivorioActivity {
	
	private String currentUrl;
	private boolean resumed;
	WebView webView;
	MenuItem refreshItem;
	int themeIndex = -1;
	
	private int pendingRequestCode = -1;
	private boolean openExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * The order matters: the prompt reads index 0 and index 1 as its two permissions. Both must be
	 * granted before access is allowed.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Static, so one checker is shared by all instances of this activity.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
	
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public String[] getParentClassNamesArray() {	
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {		
		return getString(R.string.Html69494_activity_title);
	}  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	    
		
		// Computed only while still unset, so a value assigned before onCreate is kept.
		if (themeIndex == -1)
			themeIndex = AppInfo.getThemeIndex(this);
			
		setToolbarTitle(R.string.Html69494_activity_title);

		// Must run before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished, which would otherwise throw.
		CookieSyncManager.createInstance(this);

		// Create web view content
		webView = (WebView)findViewById(R.id.webView1);  
		
		// Set web chrome client (for geolocation events)
		webView.setWebChromeClient(new PermissionChromeClient());

		// Enable geolocation?
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new UrlLoadingClient());	

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Set up local storage databases
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		
		// Enable dom storage (including local storage)
		webView.getSettings().setDomStorageEnabled(true);

		// Enable mixed mode on api lvl 21+
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Lets a secure page load some insecure content instead of blocking all of it.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			
			// enables third party cookies for the webview for android L
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugins in the web view
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works when zoomEnabled is true, but the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);

		// Support zoom, only if enabled
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Enable download support
		webView.setDownloadListener(new DownloadListener() { 
			public void onDownloadStart(String url, String userAgent, 
	                                    String contentDisposition, String mimetype, 
	                                    long contentLength) { 
	            // The download is offered to any app that handles its URL and MIME type. The
	            // browser is the fallback.
	            Intent i = new Intent(Intent.ACTION_VIEW); 
	            i.setDataAndType(Uri.parse(url), mimetype); 
	            
	            try {
	            	startActivity(i);
	            } catch (ActivityNotFoundException e) {
	            	// Couldn't open this download directly with any installed system application
	            	// Open the url instead.
	            	IntentHelper.openUrl(webView.getContext(), url);
	            }
	        } 
	    });

		// Check if the activity is being started and a specific local path should be loaded
		String navigationPage = "";
		Intent startIntent = this.getIntent();
		if (startIntent != null) {
			navigationPage = startIntent.getStringExtra("com.mivorio.dev585695.app721998.NAVIGATION_PAGE");
		}
		
		if ((navigationPage != null) && (!navigationPage.equals(""))) {
			String pageUrl = "file:///android_asset/" + "Html69494" + navigationPage;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			// Activity was re-created from saved data after it finished previously in order to free up resources (i.e. memory).  
			// Restore the web page to the same state that it was in prior to the activity being unloaded. 
			webView.restoreState(savedInstanceState);
		} else {
			// Normal activity creation, load web view content app.			
			webView.loadUrl(getString(R.string.Html69494_webview_content));
		}

		// Load content ad after the web view is loaded
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout); 
		AdManager.loadAd(this, layout, AdConfig.AdPlacementType.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Let the web view save its state.  When the activity is re-created after being destroyed the web view can be restored  
		// to the same state that is was in prior to the activity being destroyed.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionsGranted = false;
		
		// Request code 1 is the one passed to requestPermissions by the geolocation prompt. Any
		// other code, or a result with no pending callback, goes to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// An empty result array, which is what an interrupted request delivers, leaves
			// permissionsGranted false and denies access. Access is granted only if every
			// requested permission was granted.
			if (grantResults.length > 0) {
				permissionsGranted = true;
				
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						permissionsGranted = false;
						break;
					}
				}
			}
			
			pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
			// The callback is answered once and then cleared, so a later result with code 1 falls
			// through to the superclass.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected final void showRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {        
		// Map android back key to web view go back.  
		if (keyCode == KeyEvent.KEYCODE_BACK) {	        	
			// Back walks the web history first. Only when no history remains does the default
			// handling run.
			if(this.webView != null && this.webView.canGoBack()) {
				webView.goBack();
				return true;
			}     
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
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		refreshItem = menu.findItem(R.id.refresh);
		
		// The menu may be built after a page has already started, so the indicator is started here
		// too. showRefreshProgress does nothing until refreshItem exists.
		if (pageLoading)
			this.showRefreshProgress();

	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {        
		case R.id.refresh:                    
			if (webView != null) {
				// currentUrl is loaded explicitly because, after a connection error, the view
				// itself is showing about:blank and reload() would only reload that.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
    public void onPause() {	    
        super.onPause();
        
        // Suspend animations, geolocation, video plugin, etc...
        callWebViewMethod("onPause");
        
        // Suspend web sync
        CookieSyncManager.getInstance().stopSync();
        
        this.resumed = false;
    }
	
	@Override
    public void onDestroy() {	    
        super.onDestroy();    
    }

	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first
		
		// Resume animations, geolocation, video plugin, etc...
		callWebViewMethod("onResume");
		
		// Resume web sync
		CookieSyncManager.getInstance().startSync();
		
		this.resumed = true;
	}

	@Override 
    public void onBackPressed() {
		super.onBackPressed();		
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, layout, AdConfig.AdPlacementType.CONTENT);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);   
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {	
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override  
	protected boolean isDetailActivity() {	
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() { 
		return "HTML Archive";
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failing call is silently ignored. Does nothing once webView is null, as it is after the
	 * render process is gone.
	 */
	private void callWebViewMethod(String name) {
        if (webView != null) {
            try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {}
        }
    }
	
	final class UrlLoadingClient extends WebViewClient {
		String lastUrl = "";
		
		@TargetApi(Build.VERSION_CODES.O)
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Release the crashed web view
			if (webView != null) {
				// webView is set to null so that later null checks skip the destroyed view.
				// Returning true keeps the activity alive instead of letting the crash take it
				// down.
				webView.destroy();
				webView = null;
			}
			
			// Don't crash activity
			return true;
		}
		
		private void showConnectionErrorDialog(final WebView view, String failingUrl) {
			// Only errors for the main page are acted on. Failures of sub-resources, or an error
			// before any page has started, are ignored.
			if (currentUrl == null || !currentUrl.equals(failingUrl))
				return;
			
			// Load a blank page in place of the failed one
			view.loadUrl("about:blank");
			
			// about:blank is loaded even when no dialog is shown. The dialog is skipped while
			// paused or finishing, so it never appears over an activity that is not in front.
			if (resumed && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Html69494.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Try to reload page
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					}
				);
			    builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
						// Close dialog
						dialog.dismiss();
				    }
				});

			    AlertDialog dlg = builder.create();
				dlg.show();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Save most recent url
			if (!url.equals("about:blank"))
				currentUrl = url;
			
			pageLoading = true;
		
			showRefreshProgress();
		}
		
		@Override
	    public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			
			// Sync cookies
			CookieSyncManager.getInstance().sync();
			
			// Together with the about:blank load in showConnectionErrorDialog, this keeps Back
			// from landing on the blank placeholder.
			if (url.equals("about:blank")) {
				// The web view has navigated to a blank page that 
				// was used to load the web view.
				// We should remove this 'white out' history from
				// the browsing history, so that back works as 
				// expected.
				view.clearHistory();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {	
			// Replace the webkit error page with a error dialog
			showConnectionErrorDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Replace the webkit error page with a error dialog
			int errorCode = error.getErrorCode();
			
			showConnectionErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
	    }
		
		@Override
		@Deprecated
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}	
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true consumes the URL so the WebView does not load it. An empty or null
			// URL is swallowed this way.
			if ((url == null) || url.equals("")) {
				// Nothing to load
				lastUrl = url;
				return true;			   
			}
			return handleUriLoad(view, Uri.parse(url));
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUriLoad(view, request.getUrl());
		}

		/**
		 * lastUrl is recorded before launching, so it is set even when the launch fails. An
		 * errorMessageId of 0 suppresses the toast.
		 */
		private boolean launchIntentAction(String action, Uri uri, int errorMessageId){
			lastUrl = uri.toString(); 
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch(Exception e){
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		private boolean launchUriIntent(Uri uri, String scheme) {
			lastUrl = uri.toString(); 
			
			try {
				Intent sms = IntentHelper.createIntent(uri, scheme);
				startActivity(sms);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Returns true when the URL was dispatched outside the WebView or replaced, and false to
		 * let the WebView load it. Scheme checks run in order. tel, mailto, geo, market and
		 * vnd.youtube are always handed to other apps. sms and smsto are handed off only when
		 * openExternally is off. Every handoff returns true even if no app could take it.
		 */
		private boolean handleUriLoad(WebView view, Uri uri) {
			String scheme = uri.getScheme();
	    	String urlPath = uri.toString();
	    	
	    	if (UriUtils.isMivorioUri(uri)) {
				boolean success = IntentHelper.openMivorioUri(Html69494.this, uri); 
				
				if (!success){
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
	    	}
	    	
	    	if ("tel".equals(scheme)){
	    		String phoneNumberNoSchemePart =  UriUtils.getPhoneNumber(uri);	    		
				launchIntentAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(phoneNumberNoSchemePart, 5432), R.string.dialer_not_available);
				return true;
			}
			
	    	// If the current emulation mode is to handle custom protocols via a browser window, skip handling of sms natively
	    	if (!openExternally) {
		    	if ("sms".equals(scheme) || "smsto".equals(scheme)) {			    	
					launchUriIntent(IntentBuilder.buildUri(uri, 5432), scheme);
					return true;
				}
	    	}
					
			if ("mailto".equals(scheme)){	
	    		launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_email_clients_configured);
	    		return true;
			}
			
			if ("geo".equals(scheme)){
				launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			if ("market".equals(scheme)){
	    		launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
	    		return true;
			}
	    	
	    	if ("vnd.youtube".equals(scheme)){
				launchIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
				
			// If the current emulation mode it to handle custom protocols via a browser window, handle custom protocol schemes natively
			if (openExternally) {
				// In this mode every URL returns true here except supported content, so the asset
				// and about:blank checks below are reached only when openExternally is off.
				String newUrl = null;
				Uri newUri = null;
				
				try {
					// Don't load Mivorio-supported content in a web view 
			    	if (UriUtils.isLocalUri(uri)) {
			    		lastUrl = urlPath;
			    		return false;
			    	}
			    	
			    	newUri = IntentBuilder.toExternalUri(uri);
			    	newUrl = newUri.toString();			    	
			    	
					try {
						IntentHelper.openUrl(view.getContext(), newUrl);		    	            
					} catch (ActivityNotFoundException e2) {										        	            
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();			
					}
					
					lastUrl = newUrl;
							            		        									
					return true;
					
				} catch (Exception e) {
				}
		    
				// Reached only when converting or opening the URL threw something other than
				// ActivityNotFoundException. The toast names the converted URI if conversion got
				// that far, otherwise the original.
				if (UriUtils.isLocalUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = urlPath;
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlPath;
				}
				return true;
			} 
			
			// Ignore the webkit asset folder url.
			if ("file:///android_asset/webkit/".equals(urlPath)) {
				return false;
			}
			
			// about:blank is not loaded. The last URL is replayed instead, and it always returns
			// true. The scheme list mirrors the schemes dispatched above, so those go back through
			// handleUriLoad instead of into the WebView.
			if ("about:blank".equalsIgnoreCase(urlPath)) {
				// Load old url, instead if about:blank 
				Uri oldUri = Uri.parse(lastUrl);
				
				if (oldUri != null) {
					// Should we try and handle this scheme? 
					String schemeToHandle = oldUri.getScheme();
					boolean handleManually = "mivorio".equals(schemeToHandle) || "tel".equals(schemeToHandle) || "mailto".equals(schemeToHandle) || "geo".equals(schemeToHandle) || "market".equals(schemeToHandle) || "vnd.youtube".equals(schemeToHandle) || "sms".equals(schemeToHandle) || "smsto".equals(schemeToHandle);
					if (handleManually)
						// Use normal handling for this scheme
						handleUriLoad(view, oldUri);
					else
						// Reload last url
						view.loadUrl(lastUrl);
				}
				
				return true;
			}
			
			lastUrl = urlPath;
			return false;
		}	
	}
	
	final class PermissionChromeClient extends WebChromeClient {
		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			final String finePermission = locationPermissions[0];
			final String coarsePermission = locationPermissions[1];
			
			// Allow 'origin' to access the device geolocation?
			if (geolocationEnabled) {
				// Does the user permission to access the device's location?
				if (ContextCompat.checkSelfPermission(Html69494.this, finePermission) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html69494.this, coarsePermission) == PackageManager.PERMISSION_GRANTED) {
					// We have permission - Allow access, but don't remember
		            callback.invoke(origin, true, false);
		        } else {
		        	// Save in case we're prompted for permissions
					pendingGeoCallback = callback;
					// Stored before asking so that onRequestPermissionsResult or the dialog
					// listeners can answer the WebView later. A newer prompt replaces an older
					// pending one.
					pendingGeoOrigin = origin;
					
					// Should we show an explanation as to why we need geolocation?
		            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html69494.this, finePermission)
		            	&& !ActivityCompat.shouldShowRequestPermissionRationale(Html69494.this, coarsePermission)) {
		            	// Request location permissions
		                ActivityCompat.requestPermissions(Html69494.this, locationPermissions, 1);
		            } else {
		            	// Provide an explanation once more
		                String message = getString(R.string.location_permission_request);
		
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// Positive asks the system again, and the answer arrives in
								// onRequestPermissionsResult. Negative and cancel deny at once
								// without remembering.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html69494.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
			            };
			            
			            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			            	public void onCancel(DialogInterface dialog) {
								// Deny permission to geo data, but don't remember
			            		pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
			            	}
			            };
		                
		                // If not granted, display why we need geolocation
		                new AlertDialog.Builder(Html69494.this)
		                	.setMessage(message)
		                	.setPositiveButton(android.R.string.ok, listener)
		                	.setNegativeButton(android.R.string.cancel, listener)
		                	.setOnCancelListener(cancelListener)
		                	.create()
		                	.show();
		            }
		        }
        	} else {
        		// No - Deny the permission, but don't remember (in case it will be
        		// allowed from a different content event).        		
        		callback.invoke(origin, false, false);
        	}
        }

		/**
		 * The database quota is set to twice the estimated size. An estimate of 3,000,000 bytes
		 * asks for 6,000,000.
		 */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {      
			// Double the size of the database
	        quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
		}
	}
}
