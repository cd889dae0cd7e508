package love.waiter.android.customView;

import android.content.Context;
import android.util.AttributeSet;

import love.waiter.android.R;

/** The curve that separates the tutorial's picture from its text, in the page's colour. */
public class TutoCurvedShape extends CurvedShape {

    public TutoCurvedShape(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getColorRes() {
        return R.color.waiter_white;
    }
}
