package love.waiter.android.common.fragment;

import androidx.fragment.app.Fragment;

import love.waiter.android.common.data.AbstractDataProvider;
import love.waiter.android.common.data.ExampleDataProvider;

/**
 * Holds the photo grid's data, without a view, for the user and token of its arguments
 * ("userId", "accessToken").
 */
public class ExampleDataProviderFragment extends Fragment {

    private AbstractDataProvider dataProvider;

    public AbstractDataProvider getDataProvider() {
        if (dataProvider == null) {
            dataProvider = new ExampleDataProvider(requireArguments().getString("userId"), requireArguments().getString("accessToken"));
        }
        return dataProvider;
    }
}
