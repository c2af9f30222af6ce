/*
 * Shows the policy page in a full-screen dialog with no title bar. onCreate sets the translucent
 * full-screen style, and onCreateView inflates the layout, wires the back button to pop the back
 * stack and configures a WebView that loads the URL from the policy_url string resource. The
 * nested WebClient keeps navigation inside the WebView and logs each page start and finish.
 */
package kr.dravevel.papertube.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import kr.dravevel.papertube.R;
import kr.dravevel.sdk.util.NLog;

public class SettingPolicyFragment extends DialogFragment{

    public static String TAG = "setting_policy";

    private Button button_back;

    private WebView web_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, so it is called here rather than in
        // onCreateView.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting_policy, container, false);

        // 뒤로가기
        button_back = view.findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen by popping the top entry of the fragment manager's back stack,
                // so it only removes this fragment when it was shown through a back-stack
                // transaction.
                getFragmentManager().popBackStack();
            }
        });

        // web view 초기화
        web_view = view.findViewById(R.id.web_view);
        WebSettings setting = web_view.getSettings();
        // Used to decode pages that do not declare their own charset.
        setting.setDefaultTextEncodingName("utf-8");

        // JavaScript 사용 가능
        setting.setJavaScriptEnabled(true);

        // 이미지 사용 가능
        setting.setLoadsImagesAutomatically(true);

        // Makes the WebView honour the page's viewport meta tag instead of laying the page out at
        // screen width.
        setting.setUseWideViewPort(true);

        // Web Database 사용 가능
        setting.setDatabaseEnabled(true);

        // script로 팝업 window를 자동으로 열 수 있도록 지정
        setting.setJavaScriptCanOpenWindowsAutomatically(true);

        // set DOM storage
        setting.setDomStorageEnabled(true);

        // 기존 캐시 사용 설정 - (LOAD_CACHE_ELSE_NETWORK, LOAD_DEFAULT, LOAD_CACHE_ONLY)
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 줌 사용여부
        setting.setBuiltInZoomControls(true);

        // 멀티 윈도우 사용여부
        setting.setSupportMultipleWindows(true);

        // WebViewClient 지정
        web_view.setWebViewClient(new WebClient());

        // The address comes from a string resource, so a different resource set can point to a
        // different page.
        web_view.loadUrl(getString(R.string.policy_url));

        return view;
    }

    /**
     * Returning false from both overloads lets the WebView load every link itself instead of
     * handing it to an outside browser.
     */
    public class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            NLog.d("shouldOverrideUrlLoading=" + request.getUrl());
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

        /**
         * Older String overload, used on platforms without the WebResourceRequest version; it
         * returns false too, so navigation behaves the same on all versions.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }
}
