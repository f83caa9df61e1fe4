/*
 * Looks up the running Application by reflection through ActivityThread.currentApplication and
 * shows the text with it as a short toast. If the reflective lookup fails, the failure is logged
 * and nothing is shown.
 */
package com.ixtalor.sdk.core.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Shows short messages with the running application's context, so that callers need no Context.
 */
public class ToastHelper {

    private static final String TAG = "ToastHelper";

    public static void show(String text) {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "no application, msg:" + e.getMessage());
        }
    }
}
