/*
 * Scales dp by display density: 8 dp at density 2.0 gives 16.0 px.
 */
package common.util;

import android.content.Context;

public class DensityUtils {

    public static float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
