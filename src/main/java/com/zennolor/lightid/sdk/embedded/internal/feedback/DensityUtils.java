/*
 * Converts dp to pixels by multiplying by the display density, so 10 dp at density 2.0 gives 20
 * px.
 */
package com.zennolor.lightid.sdk.embedded.internal.feedback;

import android.content.Context;

public class DensityUtils {
    public static float dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return dp * scale;
    }
}
