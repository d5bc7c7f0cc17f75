/*
 * Drives a WebView that shows the app's web pages and lets them call into the app through a
 * JavaScript object named appApi. A page asks for an upload through chooseAndUpload, which creates
 * a FileUploader and keeps it in uploader. The host screen must pass its activity results to
 * onActivityResult and keep the upload receiver registered, so the finished upload's broadcast
 * reaches uploadReceiver and the status goes back to the page through callJs. uploader and
 * progressDialog are the shared state: callJs and reset clear uploader, and the dialog is shown
 * and dismissed to match the background upload.
 */
package org.zalnevex.taxi.driver.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URI;
import java.util.Locale;

import org.apache.http.client.utils.URIUtils;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.ProgressBar;
import org.json.simple.JSONValue;
import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;
import org.zalnevex.taxi.driver.fragments.BaseFragment;

public class WebViewController {

    protected class WebClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description,
                String failingUrl) {
            DriverUtils
                    .logMessage(String.format(Locale.US,
                            "CustomWebViewController.onReceivedError: %d %s \"%s\"",
                            errorCode,
                            description,
                            failingUrl));

            // A failed load is replaced by the bundled error page, which gets the failing url,
            // description and code as query parameters. A failure of the error page itself is left
            // alone so it cannot loop.
            if (!failingUrl.startsWith("file:///android_asset/web/error.html")) {
                view.stopLoading();
                view.loadUrl(String.format(Locale.US,
                        "%s?url=%s&description=%s&code=%s",
                        "file:///android_asset/web/error.html",
                        DriverUtils.urlEncode(failingUrl),
                        DriverUtils.urlEncode(description),
                        String.valueOf(errorCode)));
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(
                WebView view,
                HttpAuthHandler handler,
                String host,
                String realm) {
            // Uses the first stored entry, split at the colon into user name and password. Without
            // an entry the request gets no answer here. An entry with no colon makes creds[1]
            // throw, and that is only logged.
            if (CustomApplication.instance.taxMeter.postmanServerAuths[0] != null) {
                try {
                    final String creds[] = CustomApplication.instance.taxMeter.postmanServerAuths[0]
                            .split(":");
                    handler.proceed(creds[0], creds[1]);
                } catch (Exception e) {
                    DriverUtils.logError(e);
                }
            }
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                String url) {
            if (url.startsWith("file:///android_asset/")) {
                try {
                    final Uri uri = Uri.parse(url.replaceFirst(
                            "file:///android_asset/",
                            ""));
                    final InputStream stream = view.getContext().getAssets()
                            .open(uri.getPath());
                    return new WebResourceResponse("text/html", "UTF-8",
                            stream);
                } catch (Exception e) {
                    DriverUtils.logError(e);
                }
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // mailto links go to an email app through ACTION_SENDTO and return true, so the
            // WebView does not try to load them; every other url loads in place.
            if (url.startsWith("mailto:")) {
                openExternal(new Intent(
                        Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto",
                                url.replaceFirst("mailto:", ""),
                                null)));
                return true;
            }
            return false;
        }

    }

    protected class ChromeClient extends WebChromeClient {

        protected boolean loading;
        protected WebView popupView;

        @Override
        public void onConsoleMessage(String message, int lineNumber,
                String sourceID) {
            DriverUtils.logMessage(sourceID + ":"
                    + String.valueOf(lineNumber) + " - " + message);
        }

        /**
         * Reached because multiple windows are enabled in setupWebView. A hidden WebView is handed
         * back to the page; the first url it tries to load is opened in the external browser, and
         * then that WebView is destroyed. An earlier pop-up view is destroyed first so only one
         * exists. Any exception leaves handled false, telling the WebView that no window was
         * created.
         */
        @Override
        public boolean onCreateWindow(WebView view,
                boolean isDialog,
                boolean isUserGesture,
                Message resultMsg) {
            boolean handled = false;

            try {
                if (popupView != null) {
                    popupView.stopLoading();
                    popupView.destroy();
                }
                popupView = new WebView(view.getContext());
                popupView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view,
                            String url) {
                        url = url.trim();
                        if (url.length() != 0) {
                            openInBrowser(url);
                        }
                        if (popupView != null) {
                            popupView.stopLoading();
                            popupView.destroy();
                            popupView = null;
                        }
                        return true;
                    }

                });

                ((WebView.WebViewTransport) resultMsg.obj)
                        .setWebView(popupView);
                resultMsg.sendToTarget();
                handled = true;
            } catch (Exception e) {

            }

            return handled;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Values from 0 to 99 mean a load is running; the loading flag makes the bar change
            // only on the first value of a load and again when it reaches 100.
            if (newProgress >= 0 && newProgress < 100) {
                if (!loading) {
                    loading = true;
                    progressBar.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else if (loading) {
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    protected class JsBridge {

        @JavascriptInterface
        public void chooseAndUpload(
                final String uploadUrl,
                final String fieldName,
                final String callbackId) {
            // JavaScript interface methods are not called on the UI thread, so the work is posted
            // to the application handler before it touches the WebView.
            CustomApplication.instance.handler.post(new Runnable() {

                @Override
                public void run() {
                    String pageUrl = webView.getUrl();
                    String resolvedUrl;
                    try {
                        resolvedUrl = URIUtils.resolve(new URI(pageUrl), uploadUrl)
                                .toString();
                    } catch (Exception e) {
                        DriverUtils.logError(e);
                        resolvedUrl = uploadUrl;
                    }
                    FileUploader picker = new FileUploader(WebViewController.this,
                            resolvedUrl,
                            fieldName,
                            CookieManager.getInstance().getCookie(pageUrl),
                            callbackId);
                    // While an upload is running, the current uploader is kept so its pending
                    // result and status are not redirected; pickPhoto then only shows a toast.
                    if (!isUploadInProgress()) {
                        uploader = picker;
                    }
                    picker.pickPhoto();
                }

            });
        }

        @JavascriptInterface
        public void clearHistory() {
            CustomApplication.instance.handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.clearHistory();
                }
            });
        }

        @JavascriptInterface
        public void close() {
            // Runs after 100 ms. With no activity, the host is left through BaseFragment.goBack; a
            // fragment of any other type is not closed.
            CustomApplication.instance.handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (activity != null) {
                        activity.finish();
                    } else if (fragment != null) {
                        if (fragment instanceof BaseFragment) {
                            ((BaseFragment) fragment).goBack();
                        }
                    }
                }

            }, 100L);
        }

    }

    protected final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires when the background upload broadcasts its outcome. The dialog goes away, and
            // the EXTRA_RESULT string reaches the page through reportStatus and callJs, which also
            // clears uploader.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (uploader != null) {
                uploader.reportStatus(intent.getStringExtra("EXTRA_RESULT"));
            }
        }

    };

    protected WebView webView;
    protected ProgressBar progressBar;
    protected Activity activity;
    protected Fragment fragment;
    protected FileUploader uploader;
    protected ProgressDialog progressDialog;

    public WebViewController(Fragment fragment, WebView webView,
            ProgressBar progressBar,
            String url,
            Bundle savedState) {
        this.fragment = fragment;
        this.webView = webView;
        this.progressBar = progressBar;
        setupWebView(url, savedState);
    }

    @SuppressLint({
            "SetJavaScriptEnabled", "NewApi"
    })
    @SuppressWarnings("deprecation")
    protected void setupWebView(String url, Bundle savedState) {
        final WebSettings settings;

        webView.addJavascriptInterface(new JsBridge(), "appApi");
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setBackgroundColor(0xff000000);

        settings = webView.getSettings();

        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        }

        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // A saved state restores the page and its history instead of loading url afresh.
        if (savedState != null) {
            webView.restoreState(savedState);
        } else {
            webView.loadUrl(url);
        }

        // If a background upload is already running when the page is set up, the progress dialog
        // is shown again.
        if (org.zalnevex.taxi.driver.net.FileUploader.isUploading()) {
            showProgress();
        }
    }

    public void callJs(final String jsCallback, final String jsArgument) {
        // uploader is cleared before anything else, even for an invalid name, so later activity
        // results and broadcasts find no uploader.
        uploader = null;
        if (!isCallbackName(jsCallback)) {
            DriverUtils.logMessage("WebViewController.callJs: invalid callback name");
            return;
        }
        CustomApplication.instance.handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The call is guarded by the callback's own value: for app.onUpload with argument
                // ok the url is javascript:app.onUpload && app.onUpload("ok");. JSON encoding
                // quotes and escapes the argument, and a null argument becomes null.
                webView.loadUrl("javascript:"
                        + jsCallback
                        + " && "
                        + jsCallback
                        + "("
                        + JSONValue.toJSONString(jsArgument)
                        + ");");
            }

        }, 100L);
    }

    /**
     * Accepts only plain or dotted identifiers such as app.onUpload, so nothing but a name is
     * pasted into the script; null fails, and so does a string like x();y.
     */
    private static boolean isCallbackName(String name) {
        return name != null
                && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    public boolean isUploadInProgress() {
        boolean inProgress;
        // Keeps the dialog in step with the background upload both ways: it is shown if an upload
        // runs without it, and dismissed if the upload has ended but the dialog remains.
        if (org.zalnevex.taxi.driver.net.FileUploader.isUploading()) {
            if (progressDialog == null) {
                showProgress();
            }
            inProgress = true;
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            inProgress = false;
        }
        return inProgress;
    }

    public void showProgress() {
        // A fragment's activity is preferred; a fragment with no activity yields null and no
        // dialog. The dialog is indeterminate and cannot be cancelled by the user.
        if (progressDialog == null) {
            try {
                Context context = null;
                if (fragment != null) {
                    context = fragment.getActivity();
                } else if (activity != null) {
                    context = activity;
                } else {
                    throw new Exception("Both activity and fragment are null");
                }
                if (context != null) {
                    progressDialog = ProgressDialog.show(context,
                            "",
                            context.getString(R.string.common_upload_started),
                            true,
                            false);
                }
            } catch (Exception e) {
                DriverUtils.logError(e);
            }
        }
    }

    protected void openExternal(final Intent intent) {
        CustomApplication.instance.handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    DriverUtils.startExternalActivity(activity, intent);
                } else if (fragment != null) {
                    try {
                        DriverUtils.startExternalActivity(fragment
                                .getActivity(),
                                intent);
                    } catch (Exception e) {
                        DriverUtils.logError(e);
                    }
                }
            }
        });
    }

    protected void openInBrowser(final String url) {
        CustomApplication.instance.handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    Context context = null;
                    if (fragment != null) {
                        context = fragment.getActivity();
                    } else if (activity != null) {
                        context = activity;
                    } else {
                        throw new Exception("Both activity and fragment are null");
                    }
                    // Opened as a view intent with FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET; any
                    // failure, including having no host, is logged and shown as a toast.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                } catch (Exception e) {
                    DriverUtils.logError(e);
                    DriverUtils
                            .showToastIfInForeground("Could not launch the browser application.");
                }
            }

        });
    }

    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // A result that comes after the page's callback (or a reset) has no uploader to go to.
        if (requestCode == 10001 && uploader != null) {
            uploader.onActivityResult(resultCode, data);
        }
    }

    public void startIntent(Intent intent)
            throws Exception {
        // Uses the request code that onActivityResult checks. With no host it throws, and
        // FileUploader.launchIntent turns that into a toast.
        if (activity != null) {
            activity.startActivityForResult(intent, 10001);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, 10001);
        } else {
            throw new Exception("Both activity and fragment are null");
        }
    }

    public void saveState(Bundle outState) {
        webView.saveState(outState);
    }

    /**
     * Must be paired with unregisterUploadReceiver; while it is unregistered, the upload's outcome
     * never reaches the page or dismisses the dialog.
     */
    public void registerUploadReceiver() {
        CustomApplication.instance.getBroadcastManager().registerReceiver(uploadReceiver,
                new IntentFilter("local:UploadFileProvider"));
    }

    public void unregisterUploadReceiver() {
        CustomApplication.instance.getBroadcastManager().unregisterReceiver(uploadReceiver);
    }

    /**
     * Drops the pending uploader and the dialog, so a late activity result or broadcast is not
     * passed to the page.
     */
    public void reset() {
        uploader = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Steps back over error pages and repeated entries; returns true when there is nothing to go back to.
    public boolean goBack() {
        boolean atFirstPage = false;

        webView.stopLoading();
        WebBackForwardList list = webView.copyBackForwardList();
        int index = list.getCurrentIndex();
        final int startIndex = index;

        // The loop consumes the current entry, then skips error pages and any entry whose
        // predecessor has the same url. Example: history A, B, B, error with current index 3. The
        // error page is skipped, the B at index 2 matches the B before it, and the B at index 1
        // differs from A. index stops at 0 and goBackOrForward(-3) lands on A. A single entry
        // drives index below 0, so true is returned and nothing moves.
        while (index >= 0) {
            WebHistoryItem item = list.getItemAtIndex(index--);
            if (item != null) {
                final String itemUrl = item.getUrl();
                if (itemUrl.startsWith("file:///android_asset/web/error.html")) {
                    continue;
                } else if (index >= 0) {
                    item = list.getItemAtIndex(index);
                    if (item != null && itemUrl.equals(item.getUrl())) {
                        continue;
                    }
                }
                break;
            }
        }
        if (index < 0) {
            atFirstPage = true;
        } else {
            webView.goBackOrForward(index - startIndex);
        }

        return atFirstPage;
    }

}
