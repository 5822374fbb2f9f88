/*
 * Hosts one web page in a WebView inside the app's activity framework. onCreate configures the
 * WebView, attaches two clients and picks what to load: a navigation page from the asset folder,
 * saved state, or the default content string. WebClient sends every navigation through handleUrl,
 * which either lets the WebView load it or hands it to another app. It also tracks currentUrl and
 * lastLoadedUrl so an error screen, Retry or refresh can return to the real page. ChromeClient and
 * onRequestPermissionsResult share geoCallback and geoOrigin to answer a page's location request
 * after the runtime permission flow, while pageLoading and refreshItem tie page progress to the
 * menu.
 */
package com.mivorio.dev455392.app959679;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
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

public class Custompage854891 extends MivorioActivity {

    /**
     * onRequestPermissionsResult only answers the pending page request when this code comes back;
     * any other code goes to the superclass.
     */
    private static final int GEOLOCATION_PERMISSION_REQUEST_CODE = 1;

    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * -1 means not yet read; onCreate fills it from AdLoadState only while it still holds this
     * value.
     */
    int adLoadState = -1;
    WebView webView;

    /**
     * Last URL the WebView started loading, never about:blank; Retry in the error dialog and the
     * refresh item reload it, so they return to the real page rather than the blank one.
     */
    private String currentUrl;
    private int lastState = -1;

	@Override
	protected boolean isParentReachable() {
		// The result depends only on whether navigationHelper finds a parent screen for
		// this activity.
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();     
        
		// Shows the CONTENT placement ad in contentAdLayout after the superclass's delayed-load
		// step; onCreate makes the same call at startup.
		AdHelper.showAd(this, 
			this.findViewById(R.id.contentAdLayout), 
			AdConfig.Placement.CONTENT);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
    /**
     * Answers the page's storage-quota and location prompts; location answers can be deferred
     * through geoCallback until the user responds.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page estimates, so a 5 MB estimate gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Denies at once, and the final false means the choice is not retained for the origin.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted to allow without asking.
            if (ContextCompat.checkSelfPermission(Custompage854891.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Custompage854891.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Kept in fields because the answer arrives later, either in a dialog listener or in
            // onRequestPermissionsResult, which invokes and clears them.
            geoCallback = callback;
            geoOrigin = origin;

            // A rationale dialog is shown first when the system says one is due for either
            // permission; otherwise the request goes straight to the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage854891.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Custompage854891.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Negative denies the page and positive starts the system request; any
                        // other button returns without answering, leaving geoCallback pending.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage854891.this, locationPermissions, GEOLOCATION_PERMISSION_REQUEST_CODE);
                                return;
                            default:
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button counts as a denial.
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Custompage854891.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, buttonListener)
                        .setNegativeButton(android.R.string.cancel, buttonListener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            }
            else {
                ActivityCompat.requestPermissions(Custompage854891.this, locationPermissions, GEOLOCATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Routes navigations through handleUrl, turns load failures of the main page into a retry
     * dialog, and drives the loading indicator.
     */
    private final class WebClient extends WebViewClient {
        /**
         * The last URL handleUrl dealt with, whether loaded here or sent to another app; a later
         * about:blank navigation replays it.
         */
        String lastLoadedUrl = "";

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showConnectionError(view, request.getUrl().toString());
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            // Only a failure of the page in currentUrl opens the dialog, so a failing image or
            // script on a page is ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Blanking hides the WebView's own error page; onPageStarted skips about:blank, so
                // currentUrl still holds the failing URL for Retry.
                view.loadUrl("about:blank");

                new android.support.v7.app.AlertDialog.Builder(Custompage854891.this)
                    .setTitle("No Internet connection")
                    .setMessage("Please check your connection and try again.")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                 })
                 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                 }).create().show();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView webView, String pageUrl) {
			// Cleared here and set in onPageStarted, so onCreateOptionsMenu knows whether a load
			// is still running.
			Custompage854891.this.pageLoading = false;

            if (refreshItem != null) {
                refreshItem.collapseActionView();
            }

			// Flushes cookies gathered during the load to storage.
			CookieSyncManager.getInstance().sync();

            if (pageUrl.equals("about:blank")) {
                // Clearing history when the blank error page finishes keeps Back from landing on
                // that blank page.
                webView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView webView, String pageUrl, Bitmap pageIcon) {
            if (!pageUrl.equals("about:blank")) {
                currentUrl = pageUrl;
            }

            Custompage854891.this.pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onLoadResource(WebView webView, String resourceUrl) {

        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Both overloads end in handleUrl; the string form below handles a null or empty URL
            // itself.
            return handleUrl(webView, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url != null && !url.equals("")) {
                return handleUrl(webView, Uri.parse(url));
            }
            else{
                // An empty or null URL is swallowed: the WebView does not load it.
                lastLoadedUrl = url;
                return true;
            }
        }

        /**
         * Returns false and shows a toast when building or starting the intent throws;
         * lastLoadedUrl is recorded either way.
         */
        private boolean openExternalUri(Uri uri, String pageUrl) {
            lastLoadedUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createIntent(uri, pageUrl);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Starts an intent of the given action on uri; a messageResId of 0 makes a failure silent.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int messageResId) {
            lastLoadedUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            }
            catch (Exception ex) {
                if (messageResId != 0) {
                    Toast.makeText(getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Returns true when the app handled the URL itself and the WebView must not load it, and
         * false to let the WebView load it. Checks run in a fixed order, so an internal URI wins
         * over every scheme test and the scheme tests win over the external branch.
         */
        private boolean handleUrl(final WebView webView, Uri uri) {
            String protocol = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isInternal(uri)) {
                // A failure to open an internal URI only shows a toast; the result is still true
                // so the WebView never tries to load it.
                if (!IntentHelper.openInternalUri(Custompage854891.this, uri)) {
                    String fallbackUrl = UriUtils.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, fallbackUrl), Toast.LENGTH_SHORT).show();
                }

                lastLoadedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(protocol)) {
                // The number is read from the URI and rebuilt before dialling; true is returned
                // even when no dialer exists, since the toast already told the user.
                String phoneNumberQuery = UriUtils.getPhoneNumber(uri);
                Uri phoneUri = UriBuilder.fromString(phoneNumberQuery, 5432);

                startIntentWithFallback(Intent.ACTION_DIAL, phoneUri, R.string.dialer_not_available);
                return true;
            }

            // SMS links are only treated here when external handling is off; with it on they reach
            // the external branch below.
            if (!externalHandlingEnabled && ("sms".equals(protocol) || "smsto".equals(protocol))) {
                uri = UriBuilder.withCode(uri, 5432);
                openExternalUri(uri, protocol);
                return true;
            }

            if ("mailto".equals(protocol)) {
                Uri emailUri = UriBuilder.withCode(uri, 5418);

                startIntentWithFallback(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(protocol)) {
                Uri geoUri = UriBuilder.withCode(uri, 5418);

                startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(protocol)) {
                Uri marketUri = UriBuilder.withCode(uri, 5432);

                startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(protocol)) {
                Uri youtubeUri = UriBuilder.withCode(uri, 5383);

                startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // Links the WebView should keep return false; every other URI is converted and passed
            // to IntentHelper.openUrl, with a toast when no app takes it.
            if (externalHandlingEnabled) {
                Uri externalUri = null;
                String externalUrl = null;

                try {
                    if (UriUtils.isWebViewLink(uri)) {
                        lastLoadedUrl = url;
                        return false;
                    }

                    externalUri = UriBuilder.toExternal(uri);
                    externalUrl = externalUri.toString();

                    try {
                        IntentHelper.openUrl(webView.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = externalUrl;
                    return true;
                }
                catch (Exception ex) {
                    // Falls through to the failure message below.
                }

                String message;
                Context context;

                // Reached only when something in the try block threw; the message names the
                // display form of whichever URI was available.
                if (UriUtils.isWebViewLink(uri)) {
                    String fallbackUrl = UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri));
                    context = getApplicationContext();
                    message = getString(R.string.failed_to_open_url, fallbackUrl);
                }
                else if (externalUri != null) {
                    // An exception after conversion reports the converted URI and records it as
                    // lastLoadedUrl.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = externalUrl;
                    return true;
                }
                else {
                    context = getApplicationContext();
                    message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                }

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                lastLoadedUrl = url;
                return true;
            }

            // Lets the WebView load this asset directory itself.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            if ("about:blank".equalsIgnoreCase(url)) {
                // about:blank replays the last handled URL: if lastLoadedUrl was a mailto link,
                // handleUrl opens the mail app again; if it was an ordinary page, the WebView
                // reloads it.
                uri = Uri.parse(lastLoadedUrl);

                boolean isMivorioPage = false;

                if (uri != null) {
                    String scheme = uri.getScheme();

                    isMivorioPage =
                        "mivorio".equals(scheme) ||
                        "tel".equals(scheme) ||
                        "mailto".equals(scheme) ||
                        "geo".equals(scheme) ||
                        "market".equals(scheme) ||
                        "vnd.youtube".equals(scheme) ||
                        "sms".equals(scheme) ||
                        "smsto".equals(scheme);
                }

                if (isMivorioPage) {
                    handleUrl(webView, uri);
                    return true;
                }

                webView.loadUrl(lastLoadedUrl);
                return true;
            }

            // Any other URL is recorded and left to the WebView.
            lastLoadedUrl = url;
            return false;
        }
    }

	@Override
    protected boolean isDetailActivity() {
        return false;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shared by WebClient and onCreateOptionsMenu so a load that began before the menu existed
     * still shows the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Pending location answer for the page; set in ChromeClient and invoked then cleared in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * When true, handleUrl's external branch decides between keeping a link in the WebView and
     * opening it elsewhere.
     */
    private boolean externalHandlingEnabled = true;
    /**
     * Feeds all the zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Gates both the WebView's geolocation setting and ChromeClient's prompt handling; while false
     * every page request is denied.
     */
    private boolean geolocationEnabled = false;

    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Allowed only if every returned result is PERMISSION_GRANTED; for example {GRANTED,
        // DENIED} gives false.
        boolean grantedAll = true;

        if (requestCode == GEOLOCATION_PERMISSION_REQUEST_CODE && geoCallback != null && geoOrigin != null) {
            if (results.length > 0) {
                for (int result : results) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        grantedAll = false;
                        break;
                    }
                }
            }
            else {
                // An empty result array counts as denial.
                grantedAll = false;
            }

            geoCallback.invoke(geoOrigin, grantedAll, false);
            // Clearing both fields means a second result for this code falls through to the
            // superclass instead of answering the page twice.
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    /**
     * Null until onCreateOptionsMenu runs; every use checks for null.
     */
    MenuItem refreshItem;

    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Keeps a value already set before onCreate and reads AdLoadState only for the -1 default.
		if (adLoadState == -1) {
			adLoadState = AdLoadState.get(this);
		}

		setToolbarTitle(R.string.Custompage854891_activity_title);
		
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
        // onPause.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first load already goes
        // through WebClient and ChromeClient.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Sets the database path to this package's private databases folder, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Third-party cookies are set per WebView and only from API 21.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom stays enabled while its on-screen controls are hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to an app that views the URL with its MIME type; if none
        // exists, the URL goes to IntentHelper.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";

        Intent intent = getIntent();

        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev455392.app959679.NAVIGATION_PAGE");
        }

        // With no navigation page, saved state is restored if present; otherwise the default
        // content string is loaded.
        if (navigationPage == null || navigationPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Custompage854891_webview_content));
            }
        }
        else {
            String baseUrl = "file:///android_asset/Custompage854891";
            String url = baseUrl + navigationPage;

            // A path that fails the check loads the default content instead.
            if (staysInAssetFolder(url)) {
                webView.loadUrl(url);
            }
            else {
                webView.loadUrl(getString(R.string.Custompage854891_webview_content));
            }
        }
		
		AdHelper.showAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Accepts only a file URI with a path, no ".." segment, no backslash in any segment, and a
     * path starting with the page's asset folder.
     */
    private static boolean staysInAssetFolder(String url) {
        Uri uri = Uri.parse(url);

        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }

        for (String segment : uri.getPathSegments()) {
            if ("..".equals(segment) || segment.contains("\\")) {
                return false;
            }
        }

        return uri.getPath().startsWith("/android_asset/Custompage854891");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history so onCreate can restore it when no navigation page is given.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first and only falls to the superclass once there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    // Calls a no-argument WebView method by reflection; failures are ignored.
    private void invokeWebViewMethod(String methodName) {
        Method method;

        if (webView != null) {
            try {
                method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is resumed; onPause stops it.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through the same reflective helper as onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        // Loading currentUrl rather than reloading gets back to the real page when
                        // the blank error page is showing; reload is used only if no page has
                        // started yet.
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage854891_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
