package com.sytalix.android.ta00032.library.linkray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.zennolor.lightid.sdk.embedded.ErrorInfo;
import com.zennolor.lightid.sdk.embedded.SDKInfo;
import com.zennolor.lightid.sdk.embedded.SDKManager;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkRayActivityTest {

    @Test
    public void startRunsTheSdkResumeAndBackFinishesWithoutResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LinkRayActivity activity = Robolectric.buildActivity(LinkRayActivity.class).setup().get();

        // The activity's own resume is still running, so another one is refused.
        Field field = LinkRayActivity.class.getDeclaredField("mSDKManager");
        field.setAccessible(true);
        ErrorInfo error = new ErrorInfo();
        ((SDKManager) field.get(activity)).resumeSDKAsync(error, activity, activity.getIntent(),
                new SDKEventListener() {
                    @Override
                    public void onResumeSDKFinished(ErrorInfo errorInfo, SDKInfo sdkInfo) {
                    }

                    @Override
                    public void onResponseFromID(ErrorInfo errorInfo, JSONArray uriData) {
                    }
                });
        assertEquals("LID-30017001", error.getErrorCode());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
