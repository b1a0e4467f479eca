/*
 * Defines the conversion and data-sending operations and builds their implementation by reflection
 * from a table of class names keyed by mode string. create reads the "normal" entry, calls that
 * class's one-argument SDKEventListener constructor, and the listener is kept in a protected field
 * for subclasses to use.
 */
package com.zennolor.lightid.sdk.embedded;

import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class Communicator {

    private static final String TAG = Communicator.class.getSimpleName();
    private static final Map<String, String> COMMUNICATOR_CLASSES;

    static {
        COMMUNICATOR_CLASSES = new HashMap<>();
        // The "normal" and "linkray" keys name the same class.
        COMMUNICATOR_CLASSES.put("normal", "com.zennolor.lightid.sdk.embedded.internal.communicator.LinkConvertCommunicator");
        COMMUNICATOR_CLASSES.put("linkray", "com.zennolor.lightid.sdk.embedded.internal.communicator.LinkConvertCommunicator");
        COMMUNICATOR_CLASSES.put("rawIDScan", "com.zennolor.lightid.sdk.embedded.internal.communicator.RawIDScanCommunicator");
    }

    public abstract void startConvert(ErrorInfo errorInfo, ServiceInfo serviceInfo, JSONArray attributes);
    public abstract void sendData(ErrorInfo errorInfo, JSONArray attributes);
    public abstract void continueConvert(ErrorInfo errorInfo, ServiceInfo serviceInfo, JSONArray attributes);

    /**
     * Set once by the constructor; subclasses read it directly.
     */
    protected SDKEventListener sdkEventListener;

    // Loads the implementation registered for "normal" by reflection
    static Communicator create(SDKEventListener sdkEventListener) {
        // Guards the lookup; with the static table as written the key is present, so this throw
        // only matters if the table changes.
        if (!COMMUNICATOR_CLASSES.containsKey("normal")) {
            throw new UnsupportedOperationException();
        }
        String className = COMMUNICATOR_CLASSES.get("normal");
        try {
            Class<? extends Communicator> clazz = Class.forName(className).asSubclass(Communicator.class);
            // The implementation must declare a constructor taking exactly one SDKEventListener;
            // setAccessible allows it to be non-public.
            Constructor<? extends Communicator > ctor = clazz.getDeclaredConstructor(new Class[] { SDKEventListener.class });
            ctor.setAccessible(true);
            return ctor.newInstance(sdkEventListener);
        } catch (Exception e) {
            Logger.logException(TAG, e);
            throw new RuntimeException("Unsupported!!");
        }
    }

    protected Communicator (SDKEventListener sdkEventListener){
        this.sdkEventListener = sdkEventListener;
    }

}
