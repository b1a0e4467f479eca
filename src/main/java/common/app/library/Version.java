package common.app.library;

import android.content.Context;
import android.content.pm.PackageManager;

public class Version {

    // The versionName of the package the context belongs to.
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return StringUtil.Empty;
        }
    }
}
