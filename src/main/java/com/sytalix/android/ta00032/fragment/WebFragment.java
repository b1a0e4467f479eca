/*
 * Hosts the app's main web page in a WebViewEx and joins it to native features in both directions.
 * onCreateView configures the view, keeps same-authority links inside it, sends others to an
 * external app, and shows a progress dialog from page start until load end while the network is
 * up. A second instance, built with the Activity constructor and registered as the JavaScript
 * object "ionic", receives postMessage and the other bridge calls from the page and starts camera,
 * location, settings, share and browser flows. Results come back to the page as javascript: URLs
 * that call window.app* functions; most replies go through MainActivity's mFragment, because the
 * bridge instance never inflates a view of its own.
 */
package com.sytalix.android.ta00032.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sytalix.android.ta00032.AnalyticsWebInterface;
import com.sytalix.android.ta00032.MainActivity;
import com.sytalix.android.ta00032.R;
import com.sytalix.android.ta00032.WebViewActivity;
import com.sytalix.android.ta00032.library.NetworkUtil;
import com.sytalix.android.ta00032.library.Shared;
import com.sytalix.android.ta00032.library.barcode.CameraPreviewActivity;
import com.sytalix.android.ta00032.library.linkray.LinkRayActivity;

import common.app.library.DeployUtil;
import common.app.library.Validation;
import common.app.library.Version;
import common.app.library.ui.ProgressDialogEx;
import common.app.library.ui.WebViewEx;

import fr.quentinklein.slt.LocationTracker;
import fr.quentinklein.slt.TrackerSettings;

/**
 * A simple {@link Fragment} subclass.
 */
public class WebFragment extends Fragment {
    // 引数定義
    public static final String URL = "URL";

    // activity取得
    private Activity mActivity;
    /**
     * Set by either constructor or onCreate; the bridge instance relies on the constructor, since
     * it never goes through onCreate.
     */
    private Context mContext;
    /**
     * Inflated layout from onCreateView; it stays null in the bridge instance.
     */
    private View mView;
    /**
     * Created in onCreateView and lazily in showProgressDialog, so the null checks below matter
     * for instances without a view.
     */
    private ProgressDialogEx mProgressDialogEx;

    /**
     * Start page read from the URL argument; its authority decides which links stay in the WebView
     * and which origins may get geolocation, so it must be set before onCreateView runs.
     */
    private String mUrl;
    private String mAuthUrl;
    /**
     * Only the view-hosting instance has this set; bridge replies reach it through MainActivity's
     * mFragment.
     */
    private WebViewEx mWebView;
    /**
     * Set to true when a touch ends inside the WebView; nothing in this class resets it.
     */
    private Boolean mWebViewLinkClicked = false;
    /**
     * Makes onLocationFound report only the first fix of a tracking run; cleared before each run
     * starts.
     */
    private Boolean mOnLocationFound = false;
    /**
     * True while a location request is pending; dismissProgressDialog returns early while it is
     * set.
     */
    private Boolean mLocationTracker = false;

    // 外部アプリ関連
    public static final int CAMERAPREVIEW_REQUEST = 1;
    /**
     * Request codes for startActivityForResult, so the host activity can tell which launched
     * screen returned a result.
     */
    public static final int LINKRAY_REQUEST = 2;
    public static final int IN_WEBBROWSER_CLOSE = 3;

    /**
     * Public no-argument constructor, needed because the framework re-creates fragments by
     * reflection.
     */
    public WebFragment() {
        // Required empty public constructor
    }

    /**
     * Used for the JavaScript bridge object: it sets the context and activity at once, because
     * that instance is never attached and its lifecycle methods do not run.
     */
    public WebFragment(Activity activity) {
        mContext = activity;
        mActivity = activity;
    }

    /**
     * Replaces the context fields with the attached activity and reads the start URL;
     * getActivity() must be non-null here or the registerReceiver call fails.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this.getActivity();
        mActivity = this.getActivity();

        // Without arguments mUrl stays null, and the later loadUrl and authority comparisons have
        // no page to work from.
        if (getArguments() != null) {
            mUrl = getArguments().getString(URL);
        }

        // ネットワーク状態の変化を拾うリスナーを定義
        mActivity.registerReceiver(broadcastReceiver, new IntentFilter("NETWORK_CHANGE"));
    }

    /**
     * Slides in and out to the left when opening and to the right when closing; any other
     * transition falls back to the default animator.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                return AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_in_left);
            } else {
                return AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                return AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_in_right);
            } else {
                return AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_out_right);
            }
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_web, container, false);


        // WebView 設定
        mWebView = mView.findViewById(R.id.webView);

        // KeyListenerセット
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both key down and key up are delivered, so acting only on ACTION_UP handles each
                // back press once.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();

                    } else {
                        // With no page history, the exit prompt is offered only when the host is
                        // MainActivity; in other hosts the key is still consumed and nothing
                        // happens.
                        if(getActivity().getClass().getName() == MainActivity.class.getName()) {
                            finishAlert();
                        }
                    }
                    // Returning true consumes the back key in both branches, so the activity's own
                    // back handling does not run while the WebView has focus.
                    return true;
                }
                return false;
            }
        });

        // フォーカスを設定
        mWebView.setFocusableInTouchMode(true);
        // The WebView needs focus to receive key events, so the back key listener above depends on
        // this request.
        mWebView.requestFocus();

        // ProgressDialog表示準備
        mProgressDialogEx = new ProgressDialogEx(mActivity);

        // Registered only on API 17 and above, where only methods annotated with
        // @JavascriptInterface are exposed to the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mWebView.addJavascriptInterface(new AnalyticsWebInterface(mContext), "AnalyticsWebInterface");
        }

        // WebViewEx内タッチイベント処理
        mWebView.setmOnTouchEventCallback(new WebViewEx.OnTouchEventCallback() {
            @Override
            public void onTouchStateChanged(int state) {

                // Only the finger-lift event sets the flag; down and move states are ignored.
                if (state == MotionEvent.ACTION_UP) {
                    // リンクがクリックされたことを記録
                    mWebViewLinkClicked = true;
                }
            }
        });

        // WebViewがリンクをクリックしたことを取得したリスナー
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every navigation start shows the loading dialog; showProgressDialog leaves an
                // already visible dialog as it is.
                super.onPageStarted(view, url, favicon);

                // webviewロード中はダイアログ表示
                showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // A failed network check returns early and leaves the dialog up; isNetworkStatus
                // then shows its own offline alert, and that alert's OK button shows the dialog
                // again.
                if (view == null) {
                    return;
                }

                // ネットワーク非接続確認、ロードが終わった段階で継続するかチェック
                if (!isNetworkStatus()) {
                    return;
                }

                // 他のロードタイミングでのクローズ
                dismissProgressDialog();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Compares authorities, which include the port: with mUrl at host:8080, a link to
                // host:8080 stays in the WebView (false), while a link to host on its default port
                // differs and is handed to an external viewer (true).
                if (Uri.parse(mUrl).getAuthority().equals(Uri.parse(url).getAuthority())) {
                    return false;
                } else {
                    // 外部リンク判定、外部ブラウザで開くように制御
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets the external app open in its own task, separate from this
                    // activity's back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                }
            }
        });

        // WebViewのGPS利用を有効化
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Passing false as the last argument means the decision is not retained, so this check
            // runs on each geolocation request.
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Only the web app's own pages get the location, as only they stay in this WebView.
                callback.invoke(origin, Uri.parse(mUrl).getAuthority().equals(Uri.parse(origin).getAuthority()), false);
            }
        });

        // WebViewの設定変更
        // ズームコントロールを有効化
        mWebView.getSettings().setBuiltInZoomControls(true);
        // JavaScriptを有効化
        mWebView.getSettings().setJavaScriptEnabled(true);
        // プラグインを有効化
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // WebViewでのフォームデータの自動保存を有効化
        mWebView.getSettings().setSaveFormData(true);
        // Appends service id, package name and version name to the default agent so the server can
        // identify requests from this app.
        mWebView.getSettings().setUserAgentString(DeployUtil.getUserAgent(mContext) + " tenpoapp" +
                " ServiceId/" + getString(R.string.tp_service_id) + " PackageName/" +
                mContext.getPackageName() + " Version/" + Version.getVersionName(mContext));
        // ページサイズに合わせて自動調整
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // ビューポートを有効化
        mWebView.getSettings().setUseWideViewPort(true);
        // GPS利用を有効化
        mWebView.getSettings().setGeolocationEnabled(true);
        // ストレージを有効化
        mWebView.getSettings().setDomStorageEnabled(true);
        // Native Bridge
        mWebView.addJavascriptInterface(new WebFragment(this.getActivity()), "ionic");
        //WebViewの背景色を透明に設定する
        mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // URLに遷移
        mWebView.loadUrl(mUrl);

        // Loading starts before the view is returned, so onPageStarted may fire while the fragment
        // is still being attached.
        return mView;
    }

    // javaScriptからmessageを受け取る
    @JavascriptInterface
    public void postMessage(String msg) {
        // Dispatches on the exact message text; any message not matched below is ignored without a
        // reply.
        if (msg.equals("uid")) {
            scriptMessageHandler_Uid(Shared.getUid(mContext));
        } else if (msg.equals("LinkRay")) {
            // Without camera permission the user is sent to this app's system settings screen
            // instead of the scanner; the scan result is not returned to the page in that case.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.message_error_camera)
                        .setPositiveButton(R.string.message_setting,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                        mActivity.startActivity(intent);
                                    }
                                }).show();
            } else {
                //LinkRay
                mActivity.startActivityForResult(new Intent(mActivity, LinkRayActivity.class), LINKRAY_REQUEST);
            }
        } else if (msg.equals("QRCodeReader")) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.message_error_camera)
                        .setPositiveButton(R.string.message_setting,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                        mActivity.startActivity(intent);
                                    }
                                }).show();
            } else {
                //QRCodeReader
                mActivity.startActivityForResult(new Intent(mActivity, CameraPreviewActivity.class), CAMERAPREVIEW_REQUEST);
            }
        } else if (msg.equals("Location")) {
            // A previously stored position is sent right away, and a fresh fix is still requested
            // below, so the page can receive appLocation twice for one request.
            if (!Validation.isEmpty(Shared.getString(mContext, "latitude"))) {
                // 最終取得した座標を返す
                scriptMessageHandler_Location(Shared.getString(mContext, "latitude"),
                        Shared.getString(mContext, "longitude"));
            }

            // 位置情報
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.message_error_location)
                        .setPositiveButton(R.string.message_setting,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                        mActivity.startActivity(intent);
                                    }
                                }).show();
            } else {
                // 位置取得開始前に初期化
                mOnLocationFound = false;
                // Marks a request as pending before listening starts; both callbacks clear it
                // again.
                mLocationTracker = true;

                // ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION
                TrackerSettings settings =
                        new TrackerSettings()
                                .setUseGPS(true)
                                .setUseNetwork(true)
                                .setUsePassive(true)
                                .setTimeBetweenUpdates(1 * 1000L);
                // Uses GPS, network and passive providers with updates at most once per 1000 ms;
                // the anonymous subclass handles the first fix and the timeout.
                LocationTracker tracker = new LocationTracker(mActivity, settings) {
                    @Override
                    public void onLocationFound(Location location) {
                        // 位置管理したら即返す
                        if (mOnLocationFound == true) {
                            return;
                        }

                        mOnLocationFound = true;
                        mLocationTracker = false;

                        // Location設定
                        Shared.setString(mActivity, String.valueOf(location.getLatitude()), "latitude");
                        Shared.setString(mActivity, String.valueOf(location.getLongitude()), "longitude");

                        // 位置情報取得終了
                        this.stopListening();

                        scriptMessageHandler_Location(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                    }

                    @Override
                    public void onTimeout() {
                        // On timeout the page gets the stored coordinates, which may be empty
                        // strings if no fix was ever saved.
                        mLocationTracker = false;
                        // 最終取得した座標を返す
                        scriptMessageHandler_Location(Shared.getString(mActivity, "latitude"),
                                Shared.getString(mActivity, "longitude"));
                    }
                };
                // 位置情報取得開始
                tracker.startListening();
            }
        } else if (msg.equals("BrightnessOn")) {
            // Window attributes must be changed on the UI thread, and bridge calls arrive on a
            // background thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams layout = mActivity.getWindow().getAttributes();
                    // 1F is full brightness for this window only; it lasts until BrightnessOff
                    // restores the system value.
                    layout.screenBrightness = 1F;
                    mActivity.getWindow().setAttributes(layout);
                }
            });
        } else if (msg.equals("BrightnessOff")) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams layout = mActivity.getWindow().getAttributes();
                    // BRIGHTNESS_OVERRIDE_NONE removes the window override so the system
                    // brightness setting applies again.
                    layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    mActivity.getWindow().setAttributes(layout);
                }
            });
        } else if (msg.equals("PushSetting")) {
            // PUSH通知起動
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // android 4
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.sytalix.android.ta00032"));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                mActivity.startActivity(intent);
            } else {
                // android 5(lollipop)+
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // Both the "app_package"/"app_uid" extras and the provider APP_PACKAGE extra are
                // set, since different platform versions read different keys for the target app.
                intent.putExtra("app_package", "com.sytalix.android.ta00032");
                intent.putExtra("app_uid", mActivity.getApplicationInfo().uid);
                intent.putExtra("android.provider.extra.APP_PACKAGE", "com.sytalix.android.ta00032");
                mActivity.startActivity(intent);
            }
        } else if (msg.equals("Reload")) {
            ((MainActivity)mActivity).mFragment.mWebView.post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity)mActivity).mFragment.mWebView.clearCache(true);
                    ((MainActivity)mActivity).mFragment.mWebView.reload();
                }
            });
        } else if (msg.equals("token")) {
            // Sends the stored value straight back; nothing is requested from a server here.
            scriptMessageHandler_Token(Shared.getString(mContext, "TOKEN"));
        } else if (msg.equals("user_authenticate")) {
            scriptMessageHandler_UserAuthenticates(Shared.getString(mContext, "user_authenticate"));
        }
    }

    // ブラウザ表示
    @JavascriptInterface
    public void postWebBrowser(String browser_url) {
        // The scheme marker is stripped if present; String.replace removes every occurrence of it,
        // not only the leading one.
        if (browser_url.startsWith("browser://?url=")) {
            browser_url = browser_url.replace("browser://?url=", "");
        }
        // Opens in whichever external app handles the URL; NEW_TASK keeps it out of this
        // activity's task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browser_url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    // アプリ内ブラウザ表示
    @JavascriptInterface
    public void postInWebBrowser(String browser_url, String initailscale) {
        // Same prefix handling as postWebBrowser, with the in-app scheme marker.
        if (browser_url.startsWith("inbrowser://?url=")) {
            browser_url = browser_url.replace("inbrowser://?url=", "");
        }

        // In-Webbrowser
        Intent intent = new Intent(mContext, WebViewActivity.class);
        // The second argument is passed on under the "CSS" key, and IN_WEBBROWSER_CLOSE lets the
        // activity know when the in-app browser screen returns.
        intent.putExtra("URL", browser_url);
        intent.putExtra("CSS", initailscale);
        mActivity.startActivityForResult(intent, IN_WEBBROWSER_CLOSE);
    }

    // 評価表示
    @JavascriptInterface
    public void postReview() {
        // レビューへ遷移
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName()));
        // Opens the app's store listing for this package, built from the runtime package name.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
    }

    // シェア表示
    @JavascriptInterface
    public void postShare(String title, String text) {
        ShareCompat.IntentBuilder sharedata = ShareCompat.IntentBuilder.from(mActivity);
        sharedata.setSubject(title);
        // The title is repeated in the body because many share targets ignore the subject field.
        sharedata.setText(title + " " + text);
        sharedata.setType("text/plain");
        // startChooser always shows the system picker rather than using a default share app.
        sharedata.startChooser();
    }

    /**
     * Confirms before closing; OK finishes the host activity and Cancel only closes the dialog.
     */
    private void finishAlert() {
        //アラートの生成
        new AlertDialog.Builder(this.getActivity()).setMessage("アプリを終了します。よろしいですか？")
                .setPositiveButton(R.string.message_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //OKボタンの処理
                        getActivity().finish();
                    }
                }).setNegativeButton(R.string.message_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelボタンの処理
                    }
                }).show();
    }

    /**
     * Creates the dialog lazily for instances where onCreateView did not, and never shows it
     * twice.
     */
    private void showProgressDialog() {
        if (mProgressDialogEx == null) {
            mProgressDialogEx = new ProgressDialogEx(mActivity);
        }
        if (mActivity != null && !mProgressDialogEx.isShowing()) {
            mProgressDialogEx.show();
        }
    }

    /**
     * Returns early while a location request is pending, and skips when the activity or dialog is
     * null or the dialog is not showing.
     */
    private void dismissProgressDialog() {
        if (mLocationTracker) {
            return;
        }
        if (!(mActivity == null || mProgressDialogEx == null) && mProgressDialogEx.isShowing()) {
            mProgressDialogEx.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("LifeCycle", "onDestroyView");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("LifeCycle", "onStart");
        // Called for its side effect: an offline alert, or dismissal of the progress dialog when
        // connected; the result is not used.
        isNetworkStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("LifeCycle", "onResume");

        // ストレージ権限をチェック
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.message_error_storage)
                    .setPositiveButton(R.string.message_setting,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                    mActivity.startActivity(intent);
                                }
                            }).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("LifeCycle", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("LifeCycle", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("LifeCycle", "onDestroy");
        // Pairs with the registerReceiver call in onCreate.
        mActivity.unregisterReceiver(broadcastReceiver);

        if (mWebView != null) {
            // Stops any page still loading once the fragment is destroyed.
            mWebView.stopLoading();
        }
    }

    // JavaScriptの文字列リテラル内に埋め込めるようにエスケープ
    private static String escapeJs(String value) {
        // Null passes through, and string concatenation then puts the text null inside the
        // JavaScript literal.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    // 起動アプリ側からの呼び出し先
    // LinkRay
    public void scriptMessageHandler_LinkRay(final String location, final String redirectURI, final String uriAttribute) {
        // Uses this instance's own WebView, so it must be called on the instance that inflated the
        // view, and on the UI thread, since loadUrl is a WebView call.
        mWebView.loadUrl("javascript:window.appLinkRay('" + escapeJs(location) + "', '" + escapeJs(redirectURI) + "', '" + escapeJs(uriAttribute) + "');");
    }

    // QRCodeReader
    public void scriptMessageHandler_QRCodeReader(final String qrcode) {
        // Delivers a scanned code as one escaped string argument to window.appQRCodeReader.
        mWebView.loadUrl("javascript:window.appQRCodeReader('" + escapeJs(qrcode) + "');");
    }

    // InWebbrowser
    public void scriptMessageHandler_InWebBrowser(final String url) {
        // Loads the given URL directly into this fragment's WebView instead of running script.
        mWebView.loadUrl(url);
    }

    // Location
    public void scriptMessageHandler_Location(final String latitude, final String longitude) {
        ((MainActivity)mActivity).mFragment.mWebView.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mActivity).mFragment.mWebView.loadUrl("javascript:window.appLocation('" + latitude + "', '" + longitude + "');");
            }
        });
    }

    // Uid
    public void scriptMessageHandler_Uid(final String uid) {
        ((MainActivity)mActivity).mFragment.mWebView.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mActivity).mFragment.mWebView.loadUrl("javascript:window.appUid('" + uid + "');");
            }
        });
    }

    /**
     * Sends the stored token to window.appToken on the main fragment's WebView.
     */
    public void scriptMessageHandler_Token(final String token) {
        ((MainActivity)mActivity).mFragment.mWebView.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mActivity).mFragment.mWebView.loadUrl("javascript:window.appToken('" + token + "');");
            }
        });
    }

    // 認証関連
    public void scriptMessageHandler_UserAuthenticates(final String user_authenticate) {
        ((MainActivity)mActivity).mFragment.mWebView.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mActivity).mFragment.mWebView.loadUrl("javascript:window.appUserAuthenticates('" + user_authenticate + "');");
            }
        });
    }

    // ネットワーク状態変化の受信（処理なし）
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    // ネットワーク状態の取得
    private boolean isNetworkStatus() {
        // ネットワーク判定
        int status = NetworkUtil.getConnectivityStatus(mContext);

        // Offline: a non-cancelable alert is shown and false is returned; the caller decides
        // whether to stop.
        if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
            new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setMessage(R.string.message_error_network)
                    .setPositiveButton(R.string.message_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // キーイベントによるdismissを無効化
                                    mProgressDialogEx.isKeyEventDismiss = false;

                                    // ダイアログ表示
                                    showProgressDialog();
                                }
                            }).show();

            return false;
        } else {
            // When connected, any loading dialog is closed here as well as in onPageFinished,
            // unless a location request is pending.
            dismissProgressDialog();
            return true;
        }
    }
}
