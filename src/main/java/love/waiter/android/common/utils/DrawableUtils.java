/*
 * Recolours text by walking the view tree depth-first from the date picker, so a TextView nested
 * at any depth inside its groups gets the colour.
 */
package love.waiter.android.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

public class DrawableUtils {

    /** Gives every text inside the date picker (its spinners' numbers, its header) the colour. */
    public static void colorizeDatePicker(DatePicker datePicker, int color) {
        colorize(datePicker, color);
    }

    private static void colorize(View view, int color) {
        // Views that are neither text nor groups, such as images, keep their look.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                colorize(group.getChildAt(i), color);
            }
        }
    }
}
