package com.zennolor.lightid.sdk.embedded;

import android.content.Context;

import com.zennolor.lightid.sdk.embedded.constant.DecodeType;
import com.zennolor.lightid.sdk.embedded.internal.feedback.HttpRequest.HttpException;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.internal.controller.CameraControllerBase.ArStateListener;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communication between SDK and server.
 */
public abstract class WebServiceBase {
    protected final SdkDatabaseHelper dbHelper;
    protected final Authenticator authenticator;
    protected final String endpoint;

    /**
     * Log tag for this class.
     */
    private static final String TAG = WebServiceBase.class.getSimpleName();

    /**
     * Default constructor
     * @param authenticator authenticator object.
     */
    protected WebServiceBase(Authenticator authenticator,
                             SdkDatabaseHelper dbHelper,
                             String endpoint) {
        this.authenticator = authenticator;
        this.dbHelper = dbHelper;
        this.endpoint = endpoint;
    }

    /**
     * Generate communication object between SDK and server.
     * @param applicationContext : Application context.
     * @param authenticator authenticator object.
     * @param dbHelper DatabaseHelper object.
     */
    public static WebServiceBase create(Context applicationContext,
                                        Authenticator authenticator,
                                        SdkDatabaseHelper dbHelper) {
        // The implementation is found by class name at runtime. The authenticator's secret is
        // passed as the endpoint argument.
        return instantiate("com.zennolor.lightid.sdk.embedded.internal.webservice" +
                                   ".LIDPFWebService", authenticator, dbHelper,
                           authenticator.getSecret());
    }

    /**
     * Generate communication object between SDK and server.
     * @param className Target conversion service type.
     * @param authenticator authenticator object.
     * @param dbHelper DatabaseHelper object.
     */
    private static WebServiceBase instantiate(String className,
                                              Authenticator authenticator,
                                              SdkDatabaseHelper dbHelper,
                                              String endpoint) {
        try {
            // Fails with ClassCastException if the named class does not extend WebServiceBase.
            Class<? extends WebServiceBase> clazz = Class.forName(className).asSubclass(
                    WebServiceBase.class);
            // The subclass must declare a constructor of exactly (Authenticator,
            // SdkDatabaseHelper, String).
            Constructor<? extends WebServiceBase> constructor =
                    clazz.getDeclaredConstructor(Authenticator.class,
                            SdkDatabaseHelper.class, String.class);
            // Lets the constructor be non-public.
            constructor.setAccessible(true);
            return constructor.newInstance(authenticator, dbHelper, endpoint);
        } catch (Exception e) {
            // The original cause goes only to the log; the thrown exception carries just the
            // message.
            Logger.logException(TAG, e);
            throw new RuntimeException("Unsupported!!");
        }
    }

    /**
     * Get SDK setting.
     * @return : JSONObect type of information.
     * @throws ServiceException Exception for custom.
     */
    public abstract JSONObject fetchSettings() throws ServiceException;

    /**
     * Get convert information.
     * @param systemId : System ID to convert.
     * @param now : Date the links must be effective at.
     * @param cooperationServiceId : cooperation service ID, or empty for none.
     * @return : List type of information.
     */
    public abstract List<ConvertResult> fetchLinks(
            String systemId,
            Date now,
            String cooperationServiceId) throws ServiceException, JSONException;

    /**
     * Download the AR configuration at confUrl, then its contents.
     * @param confUrl : URL of the AR configuration file.
     * @param listener : Listener told the result.
     */
    public abstract void downloadArContents(String confUrl,
                                     ArStateListener listener);

    /**
     * Get JSONObject.
     * @param uri : Same as the URL string etc.
     * @return : JSONObject type of information.
     */
    public abstract JSONObject requestJson(String uri) throws ServiceException;

    /**
     * Get JSONObject (with parameter setup)
     * @param model : Device model.
     * @param osVersion : OS version.
     * @return : JSONObject type of information.
     */
    public abstract JSONObject requestJsonWithOption(String model, String osVersion) throws ServiceException;

    /**
     * Cleansing.
     */
    public abstract void close();

    /**
     * send decode reuslt.
     *
     * @param serviceId          cooperation service ID
     * @param languageAttribute  language attribute
     * @param convertAttribute   convert attribute
     * @param decodeType    decodeType(LightID or FrameID)
     * @param idBranchNo         branch number (FrameID only)
     * @param result             the convert result array
     */
    public abstract void sendDecodeResult(String serviceId,String languageAttribute,String convertAttribute,
                                          DecodeType decodeType,String idBranchNo,
                                          JSONArray result);
    /**
     * Clean up.
     */
    public abstract void release();

    public static class ServiceException extends Exception {
        /**
         * 0 means success, -1 a failure with no HTTP status, and anything else an HTTP status
         * code.
         */
        private int code = 0;

        public ServiceException(HttpException exception) {
            // The status is taken as is, so a status of 0 would make isOk() true.
            this.code = exception.getStatusCode();
        }

        public ServiceException(Exception ex) {
            // Non-HTTP failures always get -1, which isOtherError() reports as true.
            this.code = -1;
        }

        /**
         * Check for success status.
         * @return : true is success.
         */
        public boolean isOk() {
            return this.code == 0;
        }

        /**
         * Check for unauthorized status.
         * @return : true is unauthorized.
         */
        public boolean isUnauthorized() {
            return this.code == 401;
        }

        /**
         * Check for gateway error.
         * @return : true is gateway error.
         */
        public boolean isGatewayError() {
            // HTTP 502, 504 and 509 are grouped together as gateway errors.
            return (this.code == 502)
                    || (this.code == 504)
                    || (this.code == 509);
        }

        /**
         * Check for other error.
         * @return : true is other error.
         */
        public boolean isOtherError() {
            // Catch-all for any code not handled by the other checks. For example, -1 or 404 gives
            // true, and 0, 401, 502 or 503 gives false.
            if (isOk()) {
                return false;
            }
            if (isGatewayError()) {
                return false;
            }
            if (isServiceUnavailable()) {
                return false;
            }
            if (isUnauthorized()) {
                return false;
            }
            return true;
        }

        /**
         * Check for service unavailable error.
         * @return : true is service unavailable.
         */
        public boolean isServiceUnavailable() {
            return this.code == 503;
        }
    }
}
