/*
 * Builds one page of the selfie advice pager. newInstance puts position, gender and lookingFor
 * into the arguments. onCreateView reads gender to choose the picture and position to set the
 * page-number title against TutoSelfiePageAdapter.PAGES.
 */
package love.waiter.android.fragments.Tuto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import love.waiter.android.R;

/** One page of the selfie advice: a picture, chosen by the user's own gender, and its number. */
public class TutoSelfieFragment extends Fragment {

    /**
     * Set in onCreateView and returned by getV; null until the view exists.
     */
    private View v;

    public static TutoSelfieFragment newInstance(int position, String gender, String lookingFor) {
        TutoSelfieFragment fragment = new TutoSelfieFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("gender", gender);
        args.putString("lookingFor", lookingFor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Position is zero-based and the title shows it plus one, so position 2 is shown as advice
        // 3 of PAGES.
        v = inflater.inflate(R.layout.fragment_tuto_selfie, container, false);
        // Unlike the tutorial page, the picture here follows the user's own gender, and only
        // exactly "M" gives the man picture.
        boolean man = "M".equals(requireArguments().getString("gender"));
        ((ImageView) v.findViewById(R.id.image)).setImageResource(man
                ? R.drawable.profil_without_photo_man_background : R.drawable.profil_without_photo_woman_background);
        ((TextView) v.findViewById(R.id.fragment_page_title2)).setText(
                getString(R.string.advice_number, requireArguments().getInt("position") + 1, love.waiter.android.adapters.TutoSelfiePageAdapter.PAGES));
        return v;
    }

    /** The page's root view, with R.id.image and R.id.fragment_page_title2. */
    public View getV() {
        return v;
    }
}
