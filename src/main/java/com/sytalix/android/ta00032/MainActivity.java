/*
 * Hosts a single WebFragment that shows a web page, and tints the system bars from stored
 * settings. onCreate reads colors and light-bar switches from Shared, builds the page URL (an
 * intent extra can replace it) and hands it to the fragment through its arguments bundle.
 * onActivityResult sends results from the QR reader, LinkRay and in-app browser screens back to
 * mFragment by request code, so mFragment must already be set by onCreate.
 */
package com.sytalix.android.ta00032;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sytalix.android.ta00032.fragment.WebFragment;
import com.sytalix.android.ta00032.library.Shared;

import common.app.library.Version;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private Context mContext;

    public static final String ACTION = "ACTION";
    public static final String URL = "URL";
    private static int PERMISSIONS_REQUEST = 1;

    public WebFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.mContext = getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String headerColor = Shared.getString(mContext, "header_background_color");
            String footerColor = Shared.getString(mContext, "footer_background_color");
            // Only a stored value of exactly 1 turns on light (dark-icon) bar styling; any other
            // value leaves the current flags as they are.
            Boolean headerBase = (Shared.getInt(mContext, "header_is_color_gray") == 1) ? true : false;
            Boolean footerBase = (Shared.getInt(mContext, "footer_is_color_gray") == 1) ? true : false;
            // The string "null" marks an unset color. Any other text goes to Color.parseColor,
            // which throws IllegalArgumentException on a string it cannot parse. Compositing a
            // color over itself raises its alpha: for an alpha of 0.5, 0.5 + 0.5 × (1 − 0.5) gives
            // 0.75, and an opaque color comes out unchanged.
            if (!headerColor.equals("null")) {
                this.getWindow().setStatusBarColor(
                        ColorUtils.compositeColors(Color.parseColor(headerColor), Color.parseColor(headerColor))
                );
            }
            if (!footerColor.equals("null")) {
                this.getWindow().setNavigationBarColor(
                        ColorUtils.compositeColors(Color.parseColor(footerColor), Color.parseColor(footerColor))
                );
            }
            // Starts from the existing flags so the OR below only adds the light-bar bits; nothing
            // here clears them.
            int flags = this.getWindow().getDecorView().getSystemUiVisibility();
            if (headerBase) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            if (footerBase) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            this.getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        // With a pwa_url of "P" and a version name of "1.19.1", this gives "P?app_version=1.19.1".
        String url = Shared.getString(mContext, "pwa_url")+ "?app_version=" + Version.getVersionName(mContext);

        // An extra with the URL key replaces the whole address, including the app_version
        // parameter.
        if (getIntent().getStringExtra(URL) != null) {
            url = getIntent().getStringExtra(URL);
        }

        mFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        mFragment.setArguments(bundle);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.container, mFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

    // QRコードリーダー
        if(requestCode == WebFragment.CAMERAPREVIEW_REQUEST) {
            if(resultCode == RESULT_OK){
                String codeContent = intent.getStringExtra("code");
                mFragment.scriptMessageHandler_QRCodeReader(codeContent);
            }
            return;
        }
    // LinkRay
        else if(requestCode == WebFragment.LINKRAY_REQUEST){
            if(resultCode == RESULT_OK){
                String location = intent.getStringExtra("location");
                String redirectURI = intent.getStringExtra("redirectURI");
                String uriAttribute = intent.getStringExtra("uriAttribute");
                mFragment.scriptMessageHandler_LinkRay(location, redirectURI, uriAttribute);
            }
            return;
        }
    // InWebBrowser
        else if(requestCode == WebFragment.IN_WEBBROWSER_CLOSE){
            if(resultCode == RESULT_OK){
                String inWebBrowserCloseUrl = intent.getStringExtra("inWebBrowserCloseUrl");
                mFragment.scriptMessageHandler_InWebBrowser(inWebBrowserCloseUrl);
            }
            return;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart(){
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // Calls finish instead of the default handling, so Back closes the activity rather than
        // popping the fragment added to the back stack.
        finish();
    }
}
