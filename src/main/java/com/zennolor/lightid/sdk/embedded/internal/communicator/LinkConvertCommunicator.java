/*
 * Passes decoded results to the app's event listener in link convert mode, first removing internal
 * keys such as the system ID from each result. Only sendData does work; starting or continuing a
 * conversion throws instead.
 */
package com.zennolor.lightid.sdk.embedded.internal.communicator;

import com.zennolor.lightid.sdk.embedded.Communicator;
import com.zennolor.lightid.sdk.embedded.ErrorInfo;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.listener.SDKEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Communicator for link convert mode.
 */
public class LinkConvertCommunicator extends Communicator {
    /**
     * Keys should be deleted before calling back to app.
     */
    private static final String[] KEYS_TO_REMOVE = {
        "systemID"
    };


    /**
     * Constructor.
     *
     * @param eventListener Event listener.
     */
    protected LinkConvertCommunicator(SDKEventListener eventListener) {
        super(eventListener);
    }

    @Override
    public void startConvert(ErrorInfo errorInfo, ServiceInfo info,
            JSONArray cidList) {
        // Link convert mode has no conversion to start, so any call fails at once.
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendData(ErrorInfo errorInfo, JSONArray decodedInfoArray) {
        if (errorInfo.isSucceeded()) {
            // Keys are removed in place, so the caller's array is changed as well.
            for (int i = 0; i < decodedInfoArray.length(); i++) {
                JSONObject json = decodedInfoArray.optJSONObject(i);
                for (String key : KEYS_TO_REMOVE) {
                    json.remove(key);
                }
            }
            // The listener receives the same array, now without the removed keys.
            sdkEventListener.onResponseFromID(errorInfo, decodedInfoArray);
        } else {
            // On failure the listener gets null rather than the decoded data.
            sdkEventListener.onResponseFromID(errorInfo, null);
        }
    }
    @Override
    public void continueConvert(ErrorInfo info, ServiceInfo serviceInfo, JSONArray cids) {
        // As with startConvert, there is nothing to continue in this mode.
        throw new UnsupportedOperationException();
    }
}
