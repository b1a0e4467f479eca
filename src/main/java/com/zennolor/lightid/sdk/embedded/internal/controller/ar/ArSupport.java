package com.zennolor.lightid.sdk.embedded.internal.controller.ar;

import android.content.Context;
import android.opengl.GLSurfaceView;

import org.artoolkit.ar.base.AREventListenerInterface;

/**
 * The AR entry points the data flow controller uses, over ArWrapper.
 */
public class ArSupport {

    /**
     * True when the AR data files of the contents at this URL are stored in the current session.
     */
    public static boolean isArDownloaded(String url) {
        return ArWrapper.hasDataFiles(url);
    }

    public static boolean setupArView(Context context, GLSurfaceView view, AREventListenerInterface listener) {
        return ArWrapper.setup(context, view, listener);
    }
}
