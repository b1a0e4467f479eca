package com.zennolor.lightid.sdk.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.zennolor.lightid.sdk.embedded.constant.SDKMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SDKManager sdk = new SDKManager(activity, "YOUR_APP_KEY", "YOUR_APP_SECRET");

    @Test
    public void attributesRoundTripThroughTheDatabase() {
        ErrorInfo error = new ErrorInfo();
        for (String[] values : new String[][] {{"coupon", "ja"}, {"event", "en"}}) {
            sdk.saveConvertAttribute(error, values[0]);
            assertEquals("LID-00000000", error.getErrorCode());
            sdk.saveLanguageAttribute(error, values[1]);
            assertEquals("LID-00000000", error.getErrorCode());
            SDKManager other = new SDKManager(activity, "YOUR_APP_KEY", "YOUR_APP_SECRET");
            assertEquals(values[0], other.getConvertAttribute(error));
            assertEquals(values[1], other.getLanguageAttribute(error));
        }
        error = new ErrorInfo();
        sdk.destroySDK(error);
        assertEquals("LID-00000000", error.getErrorCode());
    }

    @Test
    public void sdkInfoBeforeResumeIsRefused() {
        ErrorInfo error = new ErrorInfo();
        assertNull(sdk.getSDKInfo(error));
        assertEquals("LID-30067000", error.getErrorCode());
    }

    @Test
    public void licenceOfThePlaceholderCredentialsIsRefused() throws Exception {
        Authenticator authenticator = Authenticator.create(SdkDatabaseHelper.getInstance(activity), SDKMode.Online);
        Authenticator.AuthResult result = authenticator.authenticate(activity,
                Authenticator.encrypt("YOUR_APP_KEY", "YOUR_APP_SECRET"), new Intent());
        assertEquals(Authenticator.AuthResult.InvalidSDKLicense, result);
        assertEquals("LID-30067101", ErrorInfos.fromAuthResult(result).getErrorCode());
    }
}
