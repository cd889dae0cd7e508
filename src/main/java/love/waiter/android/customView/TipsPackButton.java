/*
 * Builds a clickable vertical pack from a layout inflated into itself, with setters that fill its
 * three text views.
 */
package love.waiter.android.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import love.waiter.android.R;

/** A pack of tips to buy: a line above, the product, and its price. */
public class TipsPackButton extends LinearLayout {

    public TipsPackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With attachToRoot true the layout's views become children of this LinearLayout, so the
        // setters' findViewById calls find them.
        LayoutInflater.from(context).inflate(R.layout.tips_pack_button, this, true);
        // Makes the pack respond to presses and click listeners as a whole.
        setClickable(true);
    }

    public void setPrice(String price) {
        ((TextView) findViewById(R.id.packPrice)).setText(price);
    }

    public void setProduct(String product) {
        ((TextView) findViewById(R.id.packProduct)).setText(product);
    }

    public void setStartTextLine1(String text) {
        ((TextView) findViewById(R.id.packStartTextLine1)).setText(text);
    }
}
