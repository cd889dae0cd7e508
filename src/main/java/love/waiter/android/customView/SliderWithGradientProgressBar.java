package love.waiter.android.customView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import love.waiter.android.R;

/** A photo of the profile slider: a gradient at its foot, and a progress bar until it is loaded. */
public class SliderWithGradientProgressBar extends BaseSliderView {

    public SliderWithGradientProgressBar(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.slider_gradient_progress, null);
        bindEventAndShow(view, (ImageView) view.findViewById(R.id.daimajia_slider_image));
        return view;
    }
}
