package com.zennolor.lightid.sdk.embedded.internal.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zennolor.lightid.sdk.embedded.R;
import com.zennolor.lightid.sdk.embedded.model.ServiceInfo;
import com.zennolor.lightid.sdk.embedded.internal.controller.converter.ConvertResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * @file
 * @brief   Select the service to display the appropriate content
 */
class ServiceSelectDialog extends AlertDialog.Builder {
    /**
     * @brief   Service selection event listener
     */
    interface OnServiceSelectedListener {
        void onServiceSelected(ConvertResult service, Map<String, Object> params);
    }

    /**
     * @fn      ServiceSelectDialog(Activity activity, List<ConvertResult> services,
     *          Map<String, Object> params, OnServiceSelectedListener listener)
     * @brief   Constructor.
     * @param   activity Activity
     * @param   services  Conversion result list
     * @param   params    Parameter to be passed to the listener
     * @param   listener    A listener to be called when a service is selected from the dialog
     */
    ServiceSelectDialog(Activity activity, List<ConvertResult> services,
                        Map<String, Object> params, OnServiceSelectedListener listener) {
        super(activity);
        this.services = services;
        this.listener = listener;
        this.params = params;
    }

    /**
     * @fn      show()
     * @brief   Public method overridden from AlertDialog.Builder
     */
    @Override
    public AlertDialog show() {
        // Sorts the caller's list in place by service ID, so the caller sees the new order. Every
        // entry needs a non-null info and service ID. The sort must happen before names are built
        // so that which maps to services.get(which).
        Collections.sort(services, new Comparator<ConvertResult>() {
            @Override
            public int compare(ConvertResult o1, ConvertResult o2) {
                ServiceInfo info1 = o1.getInfo();
                ServiceInfo info2 = o2.getInfo();
                return info1.getServiceId().compareTo(info2.getServiceId());
            }
        });
        List<String> names = new ArrayList<>();
        for (ConvertResult service : services) {
            names.add(service.getInfo().getServiceName());
        }
        String title = getContext().getString(R.string.lightid_sdk_title_select_service);
        String cancel = getContext().getString(R.string.lightid_sdk_button_cancel);
        setTitle(title);
        setItems(names.toArray(new String[0]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the sorted list, matching the order of names.
                        listener.onServiceSelected(services.get(which), params);
                    }
                }
        );
        setNegativeButton(cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel passes null service and params, and listeners must handle this as
                        // no selection.
                        listener.onServiceSelected(null, null);
                    }
                }
        );
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog is reported the same way as the cancel button.
                listener.onServiceSelected(null, null);
            }
        });
        return super.show();
    }

    /** Conversion result list */
    private final List<ConvertResult> services;
    /** Service selection event listener */
    private final OnServiceSelectedListener listener;
    /** Parameters */
    private Map<String, Object> params;
}
