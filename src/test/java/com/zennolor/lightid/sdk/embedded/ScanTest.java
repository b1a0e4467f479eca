package com.zennolor.lightid.sdk.embedded;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.listener.DecodeEventListener;
import com.zennolor.lightid.sdk.embedded.listener.PreviewEventListener;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's jobs behind the licence: calibration, preview, decode and ID-to-link conversion. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Events events = new Events();
    private AuthenticatedSdk fixture;
    private SDKManager sdk;
    private TextureView preview;

    @Before
    public void resume() throws Exception {
        fixture = new AuthenticatedSdk();
        fixture.storeCalibration();
        sdk = new SDKManager(activity, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        ErrorInfo error = new ErrorInfo();
        sdk.resumeSDKAsync(error, activity, new Intent(), events);
        fixture.completeResume(sdk, activity);
        assertEquals("resumed LID-00000000", events.next());
        preview = new TextureView(activity);
        preview.setSurfaceTexture(new SurfaceTexture(0));
    }

    @After
    public void stop() {
        fixture.stop();
    }

    @Test
    public void previewStartsAndStops() throws Exception {
        ErrorInfo error = new ErrorInfo();
        sdk.startPreviewAsync(error, preview, events, new DefaultTargetView(activity, null));
        assertEquals("LID-00000000", error.getErrorCode());
        assertEquals("preview started LID-00000000", events.next());
        assertEquals(com.zennolor.lightid.sdk.embedded.constant.CameraStatus.Previewing, sdk.getSDKInfo(error).getCameraStatus());
        sdk.stopPreviewAsync(error);
        assertEquals("LID-00000000", error.getErrorCode());
        assertEquals("preview stopped LID-00000000", events.next());
    }

    @Test
    public void decodedIdReachesItsLink() throws Exception {
        ErrorInfo error = new ErrorInfo();
        sdk.saveLanguageAttribute(error, "en");
        startDecode();
        AuthenticatedSdk.sendFrame(sdk, 4, 0, 0x00, 0x00);
        assertEquals("progress 50", events.next());
        AuthenticatedSdk.sendFrame(sdk, 4, 2, 0x00, 0x01);
        assertEquals("progress 100", events.next());
        assertEquals("decoded LID-00000000", events.next());
        assertEquals("response LID-00000000", events.next());
        JSONObject link = events.links.take().getJSONObject(0);
        assertEquals("https://shop.example.com/en/item/1", link.getString("redirectURI"));
        assertEquals("Shop floor 1", link.getString("location"));
        assertEquals("url", link.getString("uriAttribute"));
        assertEquals("decode stopped LID-00000000 auto", events.next());
    }

    private void startDecode() throws Exception {
        ErrorInfo error = new ErrorInfo();
        sdk.startPreviewAsync(error, preview, events, new DefaultTargetView(activity, null));
        assertEquals("preview started LID-00000000", events.next());
        sdk.startDecodeAsync(error, ScanMode.LinkConvert, events, new RectF(40, 80, 280, 200));
        assertEquals("LID-00000000", error.getErrorCode());
        assertEquals("decode started LID-00000000", events.next());
    }

    /** Records what the SDK reports, in order. */
    static class Events implements SDKEventListener, PreviewEventListener, DecodeEventListener {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        final BlockingQueue<JSONArray> links = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            String event = queue.poll(20, TimeUnit.SECONDS);
            return event == null ? "(none)" : event;
        }

        @Override
        public void onResumeSDKFinished(ErrorInfo error, SDKInfo info) {
            queue.add("resumed " + error.getErrorCode());
        }

        @Override
        public void onResponseFromID(ErrorInfo error, JSONArray uriData) {
            queue.add("response " + error.getErrorCode());
            if (uriData != null) {
                links.add(uriData);
            }
        }

        @Override
        public void onStartPreviewFinished(ErrorInfo error) {
            queue.add("preview started " + error.getErrorCode());
        }

        @Override
        public void onStopPreviewFinished(ErrorInfo error) {
            queue.add("preview stopped " + error.getErrorCode());
        }

        @Override
        public void onStartDecodeFinished(ErrorInfo error) {
            queue.add("decode started " + error.getErrorCode());
        }

        @Override
        public void onStopDecodeFinished(ErrorInfo error, boolean auto) {
            queue.add("decode stopped " + error.getErrorCode() + (auto ? " auto" : ""));
        }

        @Override
        public void onDecodeFinished(ErrorInfo error) {
            queue.add("decoded " + error.getErrorCode());
        }

        @Override
        public void onUpdateDecodeProgress(int progress) {
            queue.add("progress " + progress);
        }

        @Override
        public void onDecodeStatusChanged(ErrorInfo error, DecodeStatus status) {
        }
    }
}
