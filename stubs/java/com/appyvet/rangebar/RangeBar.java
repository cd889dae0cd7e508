/*
 * Stand-in for the material range bar (com.appyvet.rangebar, not served by a registry): a bar of
 * whole-number ticks from tickStart to tickEnd with one pin (range off) or two, that a touch moves
 * to the nearest tick. The pins hold real values and each change calls the listener.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float tickStart = 0;
    private float tickEnd = 5;
    private boolean rangeEnabled = true;
    private int leftIndex = 0;
    private int rightIndex = 5;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(8);
        pinPaint.setColor(Color.DKGRAY);
    }

    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        clampPins();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        clampPins();
    }

    /** Off: one pin, the right one. */
    public void setRangeBarEnabled(boolean enabled) {
        rangeEnabled = enabled;
        if (!enabled) {
            leftIndex = 0;
        }
        invalidate();
    }

    public void setConnectingLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    /** Moves the single pin; the value must be a tick of the bar. */
    public void setSeekPinByValue(float value) {
        rightIndex = indexOf(value);
        changed();
    }

    /** Moves both pins; the values must be ticks of the bar. */
    public void setRangePinsByValue(float leftValue, float rightValue) {
        int left = indexOf(leftValue);
        int right = indexOf(rightValue);
        if (left > right) {
            throw new IllegalArgumentException("The left pin must not be right of the right pin");
        }
        leftIndex = left;
        rightIndex = right;
        changed();
    }

    public String getLeftPinValue() {
        return valueOf(leftIndex);
    }

    public String getRightPinValue() {
        return valueOf(rightIndex);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Ticks here are always one unit apart, whereas the library's bar has a settable tick interval
     * (setTickInterval), which this stub lacks.
     */
    private int tickCount() {
        return Math.round(tickEnd - tickStart) + 1;
    }

    private int indexOf(float value) {
        if (value < tickStart || value > tickEnd) {
            throw new IllegalArgumentException("Pin value " + value + " is out of range " + tickStart + "-" + tickEnd);
        }
        return Math.round(value - tickStart);
    }

    private String valueOf(int index) {
        return String.valueOf(Math.round(tickStart + index));
    }

    private void clampPins() {
        int last = Math.max(0, tickCount() - 1);
        leftIndex = Math.min(Math.max(leftIndex, 0), last);
        rightIndex = Math.min(Math.max(rightIndex, leftIndex), last);
        invalidate();
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
        }
    }

    private float xOf(int index) {
        float usable = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + usable * index / Math.max(1, tickCount() - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
            return true;
        }
        float usable = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        int index = Math.round((event.getX() - getPaddingLeft()) / usable * (tickCount() - 1));
        index = Math.min(Math.max(index, 0), tickCount() - 1);
        // The nearer pin follows the finger, without passing the other one.
        if (rangeEnabled && Math.abs(index - leftIndex) < Math.abs(index - rightIndex)) {
            leftIndex = Math.min(index, rightIndex);
        } else {
            rightIndex = rangeEnabled ? Math.max(index, leftIndex) : index;
        }
        changed();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(xOf(0), y, xOf(tickCount() - 1), y, linePaint);
        if (rangeEnabled) {
            canvas.drawCircle(xOf(leftIndex), y, 16, pinPaint);
        }
        canvas.drawCircle(xOf(rightIndex), y, 16, pinPaint);
    }
}
