/*
 * Shows one web page in a full-screen WebView, taking the page address and a stylesheet address
 * from the launching Intent's extras. onCreate styles the header from stored values, wires up the
 * close button, progress bar and location prompt, configures the WebView and starts the load.
 * After each page finishes loading, a script adds the stylesheet to its head. Page scripts can
 * call postInWebBrowserClose, which returns a URL to the caller as the activity result under
 * IN_WEBBROWSER_CLOSE_URL and then closes the screen.
 */
package com.sytalix.android.ta00032;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.LruCache;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.sytalix.android.ta00032.library.Shared;

import common.app.library.DeployUtil;
import common.app.library.Validation;
import common.app.library.Version;

public class WebViewActivity extends Activity{

    /**
     * Intent extra keys: URL is the page to load, and CSS is the stylesheet address injected after
     * every page load.
     */
    public static final String URL = "URL";
    public static final String CSS = "CSS";
    public static final String IN_WEBBROWSER_CLOSE_URL = "inWebBrowserCloseUrl";

    private Button closeImageButton;
    private ProgressBar mProgressBar;
    private Context mContext;
    /**
     * The activity that postInWebBrowserClose sets a result on and finishes; for the script-bridge
     * instance this is the hosting activity given to the constructor.
     */
    private Activity mActivity;
    private WebView mWebView;
    private String mUrl;
    private String mCss;
    private NetworkImageView mHeaderImageView;

    public WebViewActivity() {
    }

    /**
     * Builds a plain object, never started as an activity, that is used only as the script bridge;
     * it keeps the hosting activity so postInWebBrowserClose can act on it.
     */
    public WebViewActivity(Activity activity) {
        mContext = activity;
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mContext = getApplicationContext();
        mActivity = this;
        mUrl = getIntent().getStringExtra(URL);
        mCss = getIntent().getStringExtra(CSS);
        
        mHeaderImageView = findViewById(R.id.headerImageView);
        closeImageButton = findViewById(R.id.closeImageButton);

        mWebView = findViewById(R.id.webView);

        mProgressBar = findViewById(R.id.progressBar);

        String header_background_color = Shared.getString(this, "header_background_color");
        String header_image_url = Shared.getString(this, "header_image_url");
        String header_color = Shared.getString(this, "header_color");


        ConstraintLayout mainLayout = findViewById(R.id.main_layout);
        // Each stored header value is applied only when it is not the literal text "null", and
        // Color.parseColor throws on text it cannot parse. Compositing a colour over itself raises
        // its alpha: 50% becomes 50% + 50%×50% = 75%, while an opaque colour stays unchanged.
        if(!header_background_color.equals("null")){
            mainLayout.setBackgroundColor(ColorUtils.compositeColors(Color.parseColor(header_background_color), Color.parseColor(header_background_color)));
        }

        if(!header_image_url.equals("null")) {
            // A new queue and a cache of at most 10 bitmaps are created on every onCreate, so the
            // header image is cached only for this screen instance.
            RequestQueue mQueue = Volley.newRequestQueue(this);
            ImageLoader mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(10);
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }
            });

            mHeaderImageView.setImageUrl(header_image_url, mImageLoader);
        }

        if(!header_color.equals("null")) {
            closeImageButton.setTextColor(ColorUtils.compositeColors(Color.parseColor(header_color), Color.parseColor(header_color)));
        }

        // Closing this way sets no result, so the caller receives the default cancelled result.
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page load, including pages reached through links, so
                // each new document gets the stylesheet again.
                insertCSS();
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient(){
            public void onProgressChanged(WebView view, int progress) {
                // Every progress update shows the bar again, because onPageFinished hides it after
                // each load.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(progress);
            }

            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // The page's origin gets the location only when the user allows it, and only this time.
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                    }
                };
                // The dialog cannot be cancelled, so the user must pick a button and the callback
                // is always answered.
                new AlertDialog.Builder(WebViewActivity.this)
                        .setCancelable(false)
                        .setMessage(getString(R.string.message_confirm_location, origin))
                        .setPositiveButton(R.string.message_ok, answer)
                        .setNegativeButton(R.string.message_cancel, answer).show();
            }
        });

        //WebViewの各種設定
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setSaveFormData(true);
        // Pages and their servers receive the device's default agent string with the service id,
        // package name and app version appended.
        mWebView.getSettings().setUserAgentString(DeployUtil.getUserAgent(this)
                + " tenpoapp ServiceId/" + getString(R.string.tp_service_id) + " PackageName/" + getPackageName() + " Version/" + Version.getVersionName(this));
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Exposes a separate bridge instance to page scripts; its postInWebBrowserClose acts on
        // this activity through the reference passed in.
        mWebView.addJavascriptInterface(new WebViewActivity(this), "ionic");

        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.loadUrl(mUrl);
    }

    private void insertCSS() {
        // If the CSS extra was absent, mCss is null and string concatenation makes the href the
        // text null.
        String css =
                "var link = document.createElement('link'); " +
                        "link.setAttribute('href','" + mCss + "'); " +
                        "link.setAttribute('rel', 'stylesheet'); " +
                        "link.setAttribute('type','text/css'); " +
                        "document.head.appendChild(link);";
        mWebView.evaluateJavascript(css, null);
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's history first and leaves the screen only when no
        // earlier page exists.
        if (mWebView.canGoBack() == true) {
            mWebView.goBack();
            mProgressBar.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @JavascriptInterface
    public void postInWebBrowserClose(String url) {
        String deepLink = "inbrowserclose://?url=";
        if (url.startsWith(deepLink)) {
            url = url.replace(deepLink, "");
        }
        Intent intent = new Intent();
        intent.putExtra(IN_WEBBROWSER_CLOSE_URL, url);
        if (!Validation.isEmpty(url)) {
            mActivity.setResult(Activity.RESULT_OK, intent);
        }
        mActivity.finish();
    }

}
