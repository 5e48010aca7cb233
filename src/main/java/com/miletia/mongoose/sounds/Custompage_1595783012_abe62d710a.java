/*
 * Shows one page in a WebView and decides, for every navigation, whether the WebView loads it or
 * another app opens it. The page comes from one of three places: a bundled asset named by an
 * intent extra, a saved state, or the URL in a string resource. PageWebViewClient sends links that
 * UrlHelper.isAppLink accepts, and tel, mailto, geo, market and vnd.youtube links, to other
 * activities. While openExternally is set, every non-local link also goes out through a view
 * intent. When the current page fails to load, the client swaps in about:blank and offers a Retry
 * dialog. Both clients share activity state: currentUrl, pageLoading and refreshMenuItem drive the
 * refresh spinner and refresh action, resumed gates dialogs, and ChromeClient parks a geolocation
 * callback in pendingGeoCallback until onRequestPermissionsResult answers it.
 */
package com.miletia.mongoose.sounds;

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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage_1595783012_abe62d710a extends AndromoActivity {
	private final class PageWebViewClient extends WebViewClient {

		/**
		 * Last URL this client handed off or let load; with openExternally off, a later
		 * about:blank replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing pageLoading keeps onCreateOptionsMenu from restarting the spinner, and
			// removing the action view stops the one startRefreshAnimation set.
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.setActionView(refreshMenuItem, null);
			}
            // Writes the cookies gathered by this page to storage once it finishes.
            CookieSyncManager.getInstance().sync();

			// about:blank is what showConnectionError loads over a failed page; clearing history
			// makes canGoBack false, so Back in onKeyDown leaves the activity instead of returning
			// to the failing page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so after an error currentUrl still names the failed
			// page for Retry and the refresh item.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView webView, int errorCode,
				String description, String failingUrl) {
			showConnectionError(webView, failingUrl);
		}

        @TargetApi(Build.VERSION_CODES.N)
		@Override
        public void onReceivedError(final WebView webView, WebResourceRequest request, WebResourceError error) {
            // This overload also reports failed subresources; showConnectionError ignores any URL
            // that is not currentUrl.
            showConnectionError(webView, request.getUrl().toString());
        }

		@Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // The WebView rendering process crashed!
            if (webView != null) {
                // The dead WebView is destroyed and the field nulled; onKeyDown, the refresh item,
                // invokeWebViewMethod and onSaveInstanceState all check for null. Returning true
                // tells the system the crash was handled.
                webView.destroy();
                webView = null;
            }

            // We've taken care of the crash so don't kill the app.
            return true;
        }

		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        private void showConnectionError(final WebView webView, final String failingUrl) {
			// Only a failure of the main page counts: a failed image at another URL leaves the
			// page as it is.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				webView.loadUrl("about:blank");

				// The dialog is skipped while paused or finishing, so no window is shown for an
				// activity that is going away; about:blank is still loaded.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Custompage_1595783012_abe62d710a.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check "
							+ "your connection and try again.");
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// currentUrl is read at click time, so Retry reloads whatever
									// page was last started other than about:blank.
									if (currentUrl != null) {
										webView.loadUrl(currentUrl);
									}
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            // Converts the request to a Uri and shares handleUrlLoad with the string overload.
            return handleUrlLoad(view, request.getUrl());
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// If we get a null/empty URL back, don't load a URL. Just return as
			// loaded.
			if (url == null || url.equals("")) {
				// Returning true cancels the load, so a null or empty URL does nothing.
				lastUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrlLoad(view, uri);
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself (handed off or replaced),
		 * false to let it load. Checks run in order: app links, fixed schemes, then the
		 * openExternally branch.
		 */
		private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
			String url = uri.toString();

			// Special in-app link handling.
			if (UrlHelper.isAppLink(uri)) {
				if (!IntentUtils.tryOpenInApp(Custompage_1595783012_abe62d710a.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(
									R.string.failed_to_open_url,
									UrlHelper.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
				}
				// lastUrl is recorded whether or not the app link opened.
				lastUrl = uri.toString();
				return true;
			}

			// Special cases for phone, SMS, email, map and market links.
			if ("tel".equals(scheme)) {
				// ACTION_DIAL only fills in the dialer; the user still places the call.
				Uri intentUri = UriBuilder.prepare(UrlHelper.getDialTarget(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
				return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri intentUri = UriBuilder.prepare(uri, 5432);
				launchUriIntent(intentUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri intentUri = UriBuilder.prepare(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri intentUri = UriBuilder.prepare(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri intentUri = UriBuilder.prepare(uri, 5432);
				launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = UriBuilder.prepare(uri, 5383);
                launchIntentWithFallback(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;
            } else {
                // With openExternally on, only URIs UrlHelper.isLocalUri accepts stay in the
                // WebView; all others are fixed up and given to a view intent.
                if (openExternally) {
                    String finalString = null;
                    Uri finalUri = null;
                    try {
                        if (UrlHelper.isLocalUri(uri)) {
                            lastUrl = url;
                            return false;
                        }

                        finalUri = UriBuilder.fixUp(uri);
                        finalString = finalUri.toString();
                        try {
                            // A missing handler is caught here with a generic toast; any other
                            // exception from fixUp or the launch reaches the outer catch.
                            IntentUtils.startViewIntent(view.getContext(), finalString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = finalString;
                        return true;
                    } catch (Exception e) {
                        // The toast shows the escaped display URL for a local URI, the fixed-up
                        // URI if fixUp succeeded, and the original otherwise.
                        if (UrlHelper.isLocalUri(uri)) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UrlHelper.escape(UrlHelper.getDisplayUrl(uri))),
                                    Toast.LENGTH_SHORT).show();
                        } else if (finalUri != null) {
                            // The URL was fixed up but still could not be opened; show the fixed-up one.
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UrlHelper.getDisplayUrl(finalUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = finalString;
                            return true;
                        } else {
                            // This will display the original URL even if we tried to do something fancy with it above.
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UrlHelper.getDisplayUrl(uri)),
                                    Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = url;
                        return true;
                    }
                } else {
                    // This asset URL loads in the WebView and leaves lastUrl unchanged.
                    if ("file:///android_asset/webkit/".equals(url)) {
						return false;
					} else if ("about:blank".equalsIgnoreCase(url)) {
						// A blank load with openExternally off returns to lastUrl. If lastUrl uses
						// one of the listed schemes, handleUrlLoad dispatches it again; for
						// example, lastUrl "mailto:x@y" relaunches the email intent, while an http
						// lastUrl is reloaded in the WebView.
						boolean isInternalUri = false;
						Uri lastUri = Uri.parse(lastUrl);
						if (lastUri != null) {
							final String lastScheme = lastUri.getScheme();
							isInternalUri = "andromo".equals(lastScheme)
									|| "tel".equals(lastScheme)
									|| "mailto".equals(lastScheme)
									|| "geo".equals(lastScheme)
									|| "market".equals(lastScheme)
									|| "vnd.youtube".equals(lastScheme)
									|| "sms".equals(lastScheme)
									|| "smsto".equals(lastScheme);
						}
						if (isInternalUri) {
							handleUrlLoad(view, lastUri);
						} else {
							view.loadUrl(lastUrl);
						}
						return true;
					} else {
						// Any other URL loads in place and becomes lastUrl.
						lastUrl = url;
						return false;
					}
				}
			}
		}

		/**
		 * Records lastUrl before trying. Any exception, not only a missing activity, shows the
		 * generic toast and returns false. The caller above ignores the result.
		 */
		private boolean launchUriIntent(Uri uri, String scheme) {
			Intent intent;
			lastUrl = uri.toString();
			try {
				intent = IntentUtils.buildIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		/**
		 * Records lastUrl before launching; a fallbackMessageId of 0 fails without a toast.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessageId) {
			Intent intent;
			lastUrl = uri.toString();
			try {
                intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (fallbackMessageId != 0) {
					Toast.makeText(getApplicationContext(),
							fallbackMessageId,
							Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			return true;
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
        public void onExceededDatabaseQuota(
                String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Get the new quota limit
            long newQuota = estimatedSize * 2;
            // Set the new quota limit
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// With geolocation disabled, every origin is refused and the refusal is not retained.
			if (geolocationEnabled) {
				// Check for the needed permissions and grant it if it's there...
				if ((ContextCompat.checkSelfPermission(Custompage_1595783012_abe62d710a.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(Custompage_1595783012_abe62d710a.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The final false means the grant is not remembered, so the WebView prompts
					// again for later requests.
					callback.invoke(origin, true, false);
				} else {
					// We don't have all the needed permissions. Need to ask for them...
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1595783012_abe62d710a.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage_1595783012_abe62d710a.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Request code 1 is the one onRequestPermissionsResult matches to resolve
						// the pending callback.
						ActivityCompat.requestPermissions(Custompage_1595783012_abe62d710a.this, LOCATION_PERMISSIONS, 1);
					} else {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK moves on to the system permission request; Cancel, like
								// dismissing the dialog, refuses the origin at once.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Custompage_1595783012_abe62d710a.this, LOCATION_PERMISSIONS, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									default:
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new AlertDialog.Builder(Custompage_1595783012_abe62d710a.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
        }
	}

	/**
	 * Both fine and coarse location are requested together, and the result handler allows the
	 * origin only if every requested permission is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why the spinner code checks it.
	 */
	MenuItem refreshMenuItem;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage_1595783012_abe62d710a_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 marks a color that has not been resolved yet.
		if (customWindowColor == -1) {
			customWindowColor = ThemeResolver.resolveWindowColor(this);
		}
		setToolbarTitle(R.string.Custompage_1595783012_abe62d710a_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
		// onPause.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under this package's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
		    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled switches built-in zoom, zoom support, overview mode and wide viewport
		// together; on-screen controls stay hidden so only pinch zoom shows.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is first offered to an app that views its MIME type; if none exists, the bare
		// URL is opened through IntentUtils.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {

				// Standard intent stuff.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException activityNotFoundException) {
                    IntentUtils.startViewIntent(webView.getContext(), url);
                }
			}
		});

		String localPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			localPage = intent.getStringExtra("com.miletia.mongoose.sounds.NAVIGATION_PAGE");
		}

		if (localPage != null && !localPage.equals("")) {
			String urlToLoad = "file:///android_asset/Custompage_1595783012_abe62d710a".concat(localPage);
			webView.loadUrl(urlToLoad);
		} else {
			if (savedInstanceState != null) {
	        	// Restores the history written by onSaveInstanceState, including the current page.
	        	webView.restoreState(savedInstanceState);
	        } else {
				webView.loadUrl(getString(R.string.Custompage_1595783012_abe62d710a_webview_content));
	        }
		}

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSlots.AdSlot.DEFAULT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after a page has started loading, so the spinner is restarted here
		// to match pageLoading.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSlots.AdSlot.DEFAULT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first walks the WebView history and only falls through to the activity when there
	    // is none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case R.id.refresh:
				if (webView != null) {
					// Loads currentUrl rather than calling reload, because after an error the
					// WebView is showing about:blank.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
	    		return true;
			default:
				return super.onOptionsItemSelected(item);
    	}
    }

	@Override
	public void onPause() {
		super.onPause();
		// Calls WebView.onPause by name through reflection; any failure is ignored.
		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

		// While resumed is false, showConnectionError loads about:blank without a dialog.
		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 1 with both pending values set is handled here; anything else goes to the
        // superclass.
        if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result counts as a refusal; [GRANTED, DENIED] also gives false because every
        // entry must be granted.
        boolean hasAllPermissions = false;
        if (grantResults.length > 0) {
            hasAllPermissions = true;
            for (int allowedPermission : grantResults) {
                if (allowedPermission != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }
        }

        pendingGeoCallback.invoke(pendingGeoOrigin, hasAllPermissions, false);
        // Clearing both values sends any later result for code 1 to the superclass.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (webView != null) {
			// Saved history is read back in onCreate only when no page extra is given.
			webView.saveState(outState);
		}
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	// Calls a no-argument WebView method by name, ignoring failures.
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// getMethod finds only public methods, inherited ones included; a missing name is
				// skipped silently.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// pass
			} catch (IllegalAccessException e) {
				// pass
			} catch (InvocationTargetException e) {
				// pass
			}
		}
	}

	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Replaces the item with a progress layout until onPageFinished clears it.
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	private int pendingIndex = -1;

	/**
	 * Starts at -1 so onCreate resolves the window color from the theme.
	 */
	int customWindowColor = -1;
	WebView webView;

	/**
	 * When true, non-local links leave the WebView; the sms handling and the about:blank replay
	 * apply only when false.
	 */
	private boolean openExternally = true;
	/**
	 * Null until the first page other than about:blank starts; refresh falls back to reload while
	 * it is null.
	 */
	private String currentUrl;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Set by onResume and cleared by onPause; false until the first resume.
	 */
	private boolean resumed;
	/**
	 * Holds the WebView's geolocation answer callback and its origin until
	 * onRequestPermissionsResult or the rationale dialog resolves them.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
}
