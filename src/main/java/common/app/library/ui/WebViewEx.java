/*
 * Extends WebView so that one registered callback hears the action code of each touch event before
 * the base view handles it.
 */
package common.app.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that reports each touch action (MotionEvent.getAction()) to its callback.
 */
public class WebViewEx extends WebView {

    public interface OnTouchEventCallback {
        void onTouchStateChanged(int state);
    }

    private OnTouchEventCallback mOnTouchEventCallback;

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmOnTouchEventCallback(OnTouchEventCallback callback) {
        mOnTouchEventCallback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mOnTouchEventCallback != null) {
            // The full getAction() value is passed, so multi-touch actions carry pointer index
            // bits as well.
            mOnTouchEventCallback.onTouchStateChanged(event.getAction());
        }
        // The callback cannot consume the event, because the result always comes from the base
        // WebView.
        return super.onTouchEvent(event);
    }
}
