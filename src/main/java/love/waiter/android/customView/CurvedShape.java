/*
 * Fills the area below a quadratic curve across the view's width; a subclass changes only the
 * colour, through getColorRes, which the constructor reads once.
 */
package love.waiter.android.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import love.waiter.android.R;

/** A band whose top edge is a curve, filled with one colour. */
public class CurvedShape extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public CurvedShape(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, getColorRes()));
    }

    /** The colour of the band. */
    protected int getColorRes() {
        return R.color.waiter_black;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The path is a reused field, so it is cleared before each draw to avoid stacking shapes.
        path.reset();
        path.moveTo(0, height);
        path.lineTo(0, height / 2f);
        // With the control point at -height/2 the curve's middle touches the top: for a height of
        // 100 the sides start at y=50 and the apex is 0.25·50 + 0.5·(−50) + 0.25·50 = 0.
        path.quadTo(width / 2f, -height / 2f, width, height / 2f);
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}
