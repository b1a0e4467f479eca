package common.app.library;

import android.content.Context;
import android.webkit.WebSettings;

public class DeployUtil {

    // The WebView's default user agent, to which the app appends its own marks.
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }
}
