/*
 * Chooses and builds the converter subclass for a scan mode and SDK mode, and gives subclasses a
 * helper that encrypts an ID. create looks up a class name by the scan mode's numeric value, using
 * one table for Develop mode and another for all other modes. It then calls the subclass's
 * four-argument constructor by reflection with the same authenticator, database, mode and web
 * service. Subclasses implement response parsing and batch decoding, and they use buildSignedId
 * with the authenticator's session ID and cipher key.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller;

import com.zennolor.lightid.sdk.embedded.Authenticator;
import com.zennolor.lightid.sdk.embedded.BaseController;
import com.zennolor.lightid.sdk.embedded.SdkDatabaseHelper;
import com.zennolor.lightid.sdk.embedded.WebServiceBase;
import com.zennolor.lightid.sdk.embedded.constant.SDKMode;
import com.zennolor.lightid.sdk.embedded.constant.ScanMode;
import com.zennolor.lightid.sdk.embedded.internal.feedback.CryptoUtils;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base class of ID converters.
 * <p>
 * This class follows factory pattern.
 * The subclass is chosen by SDK mode and scan mode.
 * </p>
 *
*/
public abstract class ConverterController extends BaseController {
    private static final String logTag = "b";

    /**
     * Keys are scan mode values and values are class names loaded by name in create, so a renamed
     * or moved converter fails only at runtime.
     */
    private static final Map<Integer, String> idConverterClasses = new HashMap<>();
    /**
     * Keys 1 to 4 all map to the same class, so in Develop mode the scan mode only decides whether
     * a converter can be created.
     */
    private static final Map<Integer, String> developConverterClasses = new HashMap<>();

    static {
        idConverterClasses.put(1, "com.zennolor.lightid.sdk.embedded.internal.controller.converter.ID2LinkConverter");
        developConverterClasses.put(1, "com.zennolor.lightid.sdk.embedded.internal.controller.converter.DevelopConverter");

        idConverterClasses.put(2, "com.zennolor.lightid.sdk.embedded.internal.controller.converter.ID2ControlNoConverter");
        developConverterClasses.put(2, "com.zennolor.lightid.sdk.embedded.internal.controller.converter.DevelopConverter");

        idConverterClasses.put(3, "com.zennolor.lightid.sdk.embedded.internal.controller.converter.ID2VerificationConverter");
        developConverterClasses.put(3, "com.zennolor.lightid.sdk.embedded.internal.controller.converter.DevelopConverter");

        idConverterClasses.put(4, "com.zennolor.lightid.sdk.embedded.internal.controller.converter.ID2SimpleDataConverter");
        developConverterClasses.put(4, "com.zennolor.lightid.sdk.embedded.internal.controller.converter.DevelopConverter");
    }

    protected final WebServiceBase webService;

    protected ConverterController(Authenticator auth,
                                  SdkDatabaseHelper sdkDatabase,
                                  SDKMode sdkMode,
                                  WebServiceBase webService) {
        super(auth, sdkDatabase, sdkMode);
        this.webService = webService;
    }

    /**
     * Creates the converter for the SDK mode of the authenticator and the given scan mode.
     */
    static ConverterController create(Authenticator auth,
                                      SdkDatabaseHelper sdkDatabase,
                                      WebServiceBase webService,
                                      ScanMode scanMode) {

        // The mode comes from the authenticator and is also passed into the new converter, so the
        // table choice and the converter's mode agree.
        SDKMode sdkMode = auth.getMode();

        String className;
        // Every mode other than Develop, including null, uses the ID table.
        if (!SDKMode.Develop.equals(sdkMode)) {
            if (idConverterClasses.containsKey(scanMode.getValue())) {
                className = idConverterClasses.get(scanMode.getValue());
            } else {
                // A scan mode value missing from the table fails here, before any class is loaded.
                throw new UnsupportedOperationException();
            }
        } else {
            if (developConverterClasses.containsKey(scanMode.getValue())) {
                className = developConverterClasses.get(scanMode.getValue());
            } else {
                throw new UnsupportedOperationException();
            }
        }

        try {
            Class<? extends ConverterController> converterClass = Class.forName(className).asSubclass(ConverterController.class);
            Constructor constructor = converterClass.getDeclaredConstructor(Authenticator.class, SdkDatabaseHelper.class, SDKMode.class, WebServiceBase.class);
            // This lets the constructor run even when it is not public.
            constructor.setAccessible(true);
            // The argument order must match the parameter types looked up two lines above.
            return (ConverterController) constructor.newInstance(auth, sdkDatabase, sdkMode, webService);
        } catch (Exception e) {
            Logger.logException(logTag, e);
            // A missing class, a missing constructor or a throwing constructor all end here; the
            // caller gets only this message, and the cause is logged.
            throw new RuntimeException("Unsupported!!");
        }
    }

    public abstract ConvertResult parseResponse(ServiceInfo info, JSONArray array);

    /**
     * The scan mode becomes upper-case hex with at least two digits and goes between the session
     * ID and the ID before encryption. For example, 10 gives "0A" and 3 gives "03", so session "S"
     * and id "X" with mode 10 encrypt "S0AX". Values above 255 give more digits, such as 256
     * giving "100".
     */
    protected String buildSignedId(int scanMode, String id) {
        String header = String.format("%02x", scanMode).toUpperCase();
        String plainId = String.format("%s%s%s", authenticator.getSessionId(), header, id);
        return CryptoUtils.encrypt(authenticator.getCipherKey(), plainId);
    }

    public abstract List<ConvertResult> decodeBatch(int signType,int indexNo,int segCount,Object object) throws WebServiceBase.ServiceException, JSONException ;
}
