/*
 * Builds one tutorial page whose only varying content is a picture. newInstance stores position,
 * gender and lookingFor in the arguments bundle, and onCreateView reads lookingFor back to pick
 * the man or woman background for the page's image view.
 */
package love.waiter.android.fragments.Tuto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import love.waiter.android.R;

/** One page of the app tutorial: its picture, chosen by whom the user looks for. */
public class TutoFragment extends Fragment {

    /**
     * Root view set in onCreateView and handed out by getV; it is null until the view has been
     * created.
     */
    private View v;

    public static TutoFragment newInstance(int position, String gender, String lookingFor) {
        TutoFragment fragment = new TutoFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("gender", gender);
        args.putString("lookingFor", lookingFor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_tuto, container, false);
        // Only an exact "M" picks the man picture; a missing value or any other string, even "m",
        // shows the woman picture.
        boolean looksForMen = "M".equals(requireArguments().getString("lookingFor"));
        ((ImageView) v.findViewById(R.id.image)).setImageResource(looksForMen
                ? R.drawable.profil_without_photo_man_background : R.drawable.profil_without_photo_woman_background);
        return v;
    }

    /** The page's root view, with its picture as R.id.image. */
    public View getV() {
        return v;
    }
}
