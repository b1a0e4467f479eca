/*
 * Checks SDKManager and its database-backed stores without the licence fixture. Attributes saved
 * by one SDKManager are read by another on the same Activity, getSDKInfo fails before any resume,
 * the licence check rejects these credentials, and the calibration, activation-date and
 * link-setting stores each return rows by their key. Every test gets a fresh Activity and
 * SDKManager from the field initialisers; the store test works directly on a writable database
 * from SdkDatabaseHelper and ends its transaction in finally.
 */
package com.zennolor.lightid.sdk.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.database.tables.CalibrationStore;
import com.zennolor.lightid.sdk.embedded.database.tables.DateRecordStore;
import com.zennolor.lightid.sdk.embedded.database.tables.LinkSettingTable;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The credentials are the ones licenceOfThePlaceholderCredentialsIsRefused shows are refused,
     * and no test here resumes this manager.
     */
    private final SDKManager sdk = new SDKManager(activity, "YOUR_APP_KEY", "YOUR_APP_SECRET");

    @Test
    public void attributesRoundTripThroughTheDatabase() {
        ErrorInfo error = new ErrorInfo();
        // Two rounds write the same attributes, so the second round also shows that a save
        // replaces the earlier value.
        for (String[] values : new String[][] {{"coupon", "ja"}, {"event", "en"}}) {
            sdk.saveConvertAttribute(error, values[0]);
            assertEquals("LID-00000000", error.getErrorCode());
            sdk.saveLanguageAttribute(error, values[1]);
            assertEquals("LID-00000000", error.getErrorCode());
            // The values are read through a newly built SDKManager, not the one that saved them,
            // so they must outlast the saving instance.
            SDKManager other = new SDKManager(activity, "YOUR_APP_KEY", "YOUR_APP_SECRET");
            assertEquals(values[0], other.getConvertAttribute(error));
            assertEquals(values[1], other.getLanguageAttribute(error));
        }
        // A fresh ErrorInfo, so the destroy result is not read from an earlier code.
        error = new ErrorInfo();
        sdk.destroySDK(error);
        assertEquals("LID-00000000", error.getErrorCode());
    }

    @Test
    public void sdkInfoBeforeResumeIsRefused() {
        ErrorInfo error = new ErrorInfo();
        // Before any resume the SDK returns null and reports the refusal on the ErrorInfo instead
        // of throwing.
        assertNull(sdk.getSDKInfo(error));
        assertEquals("LID-30067000", error.getErrorCode());
    }

    @Test
    public void licenceOfThePlaceholderCredentialsIsRefused() throws Exception {
        Authenticator authenticator = Authenticator.create(SdkDatabaseHelper.getInstance(activity), SDKMode.Online);
        // The credentials are passed encrypted with an empty Intent; ErrorInfos.fromAuthResult
        // maps the result to its public code.
        Authenticator.AuthResult result = authenticator.authenticate(activity,
                Authenticator.encrypt("YOUR_APP_KEY", "YOUR_APP_SECRET"), new Intent());
        assertEquals(Authenticator.AuthResult.InvalidSDKLicense, result);
        assertEquals("LID-30067101", ErrorInfos.fromAuthResult(result).getErrorCode());
    }

    @Test
    public void calibrationActivationDateAndLinkSettingsAreReadBackByTheirKey() throws Exception {
        SdkDatabaseHelper helper = SdkDatabaseHelper.getInstance(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            CalibrationStore calibration = new CalibrationStore(db);
            // Rows for two OS versions are saved, so each load must pick by version key: skew 42
            // with decode-with-preview true under "14", and skew 7 under "8.1.0".
            calibration.saveCameraParameter("14", new JSONObject().put("FORMAT_VERSION", "1.5"), true, 42L);
            calibration.saveCameraParameter("8.1.0", new JSONObject(), false, 7L);
            JSONObject row = calibration.loadCameraParameter("14");
            assertEquals(42L, row.getLong("skew"));
            assertTrue(row.getBoolean("isDecodeWithPreviewEnabled"));
            // The camera parameter comes back as a JSON string, so it is parsed again to read
            // FORMAT_VERSION.
            assertEquals("1.5", new JSONObject(row.getString("cameraParameter")).getString("FORMAT_VERSION"));
            assertEquals(7L, calibration.loadCameraParameter("8.1.0").getLong("skew"));

            DateRecordStore dates = new DateRecordStore(db, new CryptoUtils.CipherKeys(
                    "000102030405060708090a0b0c0d0e0f", "10fc1302d7339bf5d96dc9618a7b867d"));
            // A fixed millisecond time lets the round trip be compared with equals.
            Date date = new Date(1700000000000L);
            dates.saveLastActivateDate(SDKMode.Online, date);
            assertEquals(date, dates.getLastActivateDate(SDKMode.Online));
            // Dates are kept per SDKMode; Offline, never saved, reads back as null.
            assertNull(dates.getLastActivateDate(SDKMode.Offline));

            LinkSettingTable links = new LinkSettingTable(db);
            // The same system ID is stored for two services, so the lookup must also filter by
            // service ID to return one row.
            for (String service : new String[] {"SVC-A", "SVC-B"}) {
                links.insertLinkSettings(service, new JSONArray().put(new JSONObject().put("systemID", "S1")
                        .put("linkStartDate", "2020-01-01T00:00:00Z").put("linkEndDate", "2099-12-31T23:59:59Z")
                        .put("timestamp", "2024-01-01T00:00:00Z")), date, date);
            }
            // The lookup uses the current date, which falls between the link's start and end
            // dates, so the stored row is in force.
            List<JSONObject> found = links.findLinkSettings("S1", new Date(), "SVC-A");
            assertEquals(1, found.size());
            assertEquals("SVC-A", found.get(0).getString("serviceID"));
        } finally {
            // Ended in finally so the transaction does not stay open when an assertion fails.
            helper.endTransactionQuietly(db);
        }
    }
}
