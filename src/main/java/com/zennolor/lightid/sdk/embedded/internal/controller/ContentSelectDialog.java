package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zennolor.lightid.sdk.embedded.R;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.internal.feedback.logging.Logger;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @file
 * @brief   Select content to display
 */
class ContentSelectDialog extends AlertDialog.Builder {
    /**
     * @brief   Content selection event listener
     */
    interface OnContentSelectedListener {
        void onContentSelected(ServiceInfo info, Map<String, Object> params, JSONObject content);
    }

    /**
     * @fn      ContentSelectDialog(Activity activity, ConvertResult result,
     *          Map<String, Object> params, OnContentSelectedListener listener)
     * @brief   Constructor.
     * @param   activity Activity
     * @param   result    Conversion result
     * @param   params    Parameter for passing to the listener
     * @param   listener    A callback when a content is selected from the dialog
     * @return  None
     */
    ContentSelectDialog(Activity activity, ConvertResult result,
                        Map<String, Object> params, OnContentSelectedListener listener) {
        super(activity);
        this.result = result;
        this.listener = listener;
        this.params = params;
    }

    /**
     * @brief   Public method overridden from AlertDialog.Builder
     */
    @Override
    public AlertDialog show() {
        // The same array instance is read when an item is clicked, so list positions and array
        // indexes must stay aligned.
        final JSONArray array = result.getArray();
        // Get default content name
        String defaultName = getContext().getString(R.string.lightid_default_content_title);
        // Contents without a title get a numbered default name
        List<String> names = new ArrayList<>();
        // ix walks every element, so names has one entry per array element in order. i counts only
        // untitled contents, so default numbers have no gaps. Example: titles "A", "", "B", ""
        // show as "A", default 1, "B", default 2.
        for (int i = 1, ix = 0; ix < array.length(); ix++) {
            JSONObject content = array.optJSONObject(ix);
            String name = content.optString("title");
            if (!StringUtils.isEmpty(name)) {
                names.add(name);
                continue;
            }
            // defaultName is used as a format string taking the running number.
            names.add(String.format(defaultName, i));
            i++;
        }
        String title = getContext().getString(R.string.lightid_sdk_title_select_contents);
        String cancel = getContext().getString(R.string.lightid_sdk_button_cancel);
        setTitle(title);
        setItems(names.toArray(new String[0]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // which is a position in names, and that equals the array index
                            // because names was built one entry per element.
                            listener.onContentSelected(result.getInfo(), params, array.getJSONObject(which));
                        } catch (JSONException e) {
                            Logger.logException(TAG, e);
                        }
                    }
                }
        );
        setNegativeButton(cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports all-null arguments, so listeners must treat a null info
                        // as nothing selected.
                        listener.onContentSelected(null, null, null);
                    }
                }
        );
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog without a choice reports the same all-null result as the
                // cancel button.
                listener.onContentSelected(null, null, null);
            }
        });
        // All setters above must run before super.show(), which builds and displays the dialog.
        return super.show();
    }

    /** Conversion result */
    private final ConvertResult result;
    /** Content selection event listener */
    private final OnContentSelectedListener listener;
    /** Parameters */
    private Map<String, Object> params;

    /** TAG */
    private static final String TAG = ContentSelectDialog.class.getSimpleName();
}
