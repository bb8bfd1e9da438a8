/*
 * Lets the user pick the slideshow play order from a RadioGroup and saves it to the application
 * globals when the fragment stops. The starting AppEnums.SortOrder comes from the
 * "slideshow_order" argument and PosterUtils turns it into a radio button id. User checks update
 * selectedOrderId, and onStop converts that id back into a SortOrder for setSortOrder.
 */
package app.slideshow;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import app.base.BaseFragment;
import app.poster2.PosterUtils;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;

public class PosterSlideshowOrderFragment extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener {
    // 再生順序
    private RadioGroup orderGroup;
    /**
     * -1 means no button is checked, matching RadioGroup's empty value.
     */
    private int selectedOrderId = -1;

    private void selectOrder(int id) {
        if (orderGroup != null) {
            // The listener is removed while checking programmatically so onCheckedChanged does not
            // fire for this change.
            orderGroup.setOnCheckedChangeListener(null);
            orderGroup.check(id);
            orderGroup.setOnCheckedChangeListener(this);
        }
    }

    public AppEnums.SortOrder getSelected() {
        return PosterUtils.getOrderId(selectedOrderId);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (-1 != checkedId) {
            // A -1 callback is skipped, so a cleared group keeps the last chosen order.
            selectedOrderId = orderGroup.getCheckedRadioButtonId();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        AppEnums.SortOrder o = (AppEnums.SortOrder) b.getSerializable("slideshow_order");
        selectedOrderId = PosterUtils.getItemId(o);
        // orderGroup is still null in onCreate, so this does nothing; onCreateView applies the
        // same id once the group exists.
        selectOrder(selectedOrderId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poster_slideshow_62, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.poster_slideshow_toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.poster_fragment_title_playback_order);
        showToolbarUpNavigation(true);

        orderGroup = (RadioGroup) rootView.findViewById(R.id.group_order);

        orderGroup.setOnCheckedChangeListener(this);
        selectOrder(selectedOrderId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            ToastHelper.announce(getContext(), getString(R.string.poster_fragment_title_playback_order));

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        AppGlobals g = (AppGlobals) getActivity().getApplication();
        // Written on every stop, even when the order was not changed.
        g.setSortOrder(getSelected());
    }
}
