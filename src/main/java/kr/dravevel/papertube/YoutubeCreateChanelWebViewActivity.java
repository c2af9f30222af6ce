/*
 * Shows the mobile YouTube channel-creation page full screen in a WebView built in code, with
 * JavaScript, DOM storage and multiple-window support switched on. Every page the site opens stays
 * inside this same WebView. The chrome client and the WebClient only log console output,
 * navigations and page start and finish to NLog. They never stop or change what the page does.
 */
package kr.dravevel.papertube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;

import kr.dravevel.sdk.util.NLog;

public class YoutubeCreateChanelWebViewActivity extends Activity{

    /**
     * The only view of the activity. onCreate creates it, configures it and sets it as the content
     * view before the page is loaded.
     */
    private WebView webview;
    private Activity mActivity;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView is built with the activity as its context and not inflated from XML, so its
        // settings, clients and layout params must all be applied here before loadUrl.
        webview = new WebView(this);
        WebSettings websettings = webview.getSettings();
        websettings.setDefaultTextEncodingName("utf-8");
        websettings.setJavaScriptEnabled(true);
        websettings.setLoadsImagesAutomatically(true);
        websettings.setUseWideViewPort(true);
        websettings.setDatabaseEnabled(true);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        websettings.setDomStorageEnabled(true);
        websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        websettings.setBuiltInZoomControls(true);
        websettings.setSupportMultipleWindows(true);

        webview.setWebChromeClient(new WebChromeClient()
        {
            // All message levels, including the default branch, go to the same NLog.d line with
            // source line, source id and text. Returning true marks the message as handled, so the
            // WebView does not log it on its own as well.
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                ConsoleMessage.MessageLevel ml = cm.messageLevel();

                switch (ml)
                {
                    case TIP:
                        NLog.d("onConsoleMessage line : " + cm.lineNumber() +", src : " + cm.sourceId() +", msg : " + cm.message());
                        break;
                    case LOG:
                        NLog.d("onConsoleMessage line : " + cm.lineNumber() +", src : " + cm.sourceId() +", msg : " + cm.message());
                        break;
                    case ERROR:
                        NLog.d("onConsoleMessage line : " + cm.lineNumber() +", src : " + cm.sourceId() +", msg : " + cm.message());
                        break;
                    case WARNING:
                        NLog.d("onConsoleMessage line : " + cm.lineNumber() +", src : " + cm.sourceId() +", msg : " + cm.message());
                        break;
                    case DEBUG:
                        NLog.d("onConsoleMessage line : " + cm.lineNumber() +", src : " + cm.sourceId() +", msg : " + cm.message());
                        break;
                    default:
                        NLog.d("onConsoleMessage line : " + cm.lineNumber() +", src : " + cm.sourceId() +", msg : " + cm.message());
                        break;
                }

                return true;
            }

            // Only calls the base class; progress is not shown anywhere.
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view,newProgress);
            }

        });
        webview.setWebViewClient(new WebClient());

        // Add WebView to layout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        webview.setLayoutParams(params);
        setContentView(webview);

        // Load URL.
        webview.loadUrl("https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done");


    }

    /**
     * Inner (non-static) client that logs navigation. Both shouldOverrideUrlLoading variants
     * return false, so the WebView loads each requested URL itself and the user never leaves the
     * activity.
     */
    public class WebClient extends WebViewClient{

        /**
         * This is the request-based callback, used on API 21 and later; the String variant below
         * covers older platform versions.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            NLog.d("shouldOverrideUrlLoading=" + request.getUrl());

            return false;
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            NLog.d("onPageStarted=" + url);


            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            NLog.d("onPageFinished=" + url);
            super.onPageFinished(view, url);
        }

    }

    /**
     * Android calls this only for configuration changes the activity declares it handles. For any
     * other change the activity is recreated, and onCreate builds a new WebView and reloads the
     * page.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NLog.d("onConfigurationChanged");



    }



}
