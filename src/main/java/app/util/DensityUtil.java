package app.util;

import android.content.Context;

public class DensityUtil {
    /** dp to pixels at the screen's density. */
    public static float dp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
