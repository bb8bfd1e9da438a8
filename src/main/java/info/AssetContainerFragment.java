/*
 * Hosts one child fragment that streams a text asset, and titles the screen from its arguments.
 * onCreateView reads "KeyToolBarTitle", "KeyAssetFile" and "KeyAssetEula", sets up the
 * AssetTextFragment it finds in or adds to R.id.content_area, and then announces the title for
 * accessibility. Without arguments only the layout and toolbar are set up.
 */
package info;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.base.BaseFragment;
import app.util.ToastHelper;
import app.util.AppHelper;

import jp.co.draratro.lspx001.R;

public class AssetContainerFragment extends BaseFragment {
    private LinearLayout contentLayout;

    /**
     * Shared by all instances and holds no state. When it is set on the child, its path replaces
     * the "KeyAssetFile" value, and the child asks it for the asset name each time it starts
     * reading.
     */
    private static final AssetTextFragment.AssetPathProvider eulaProvider = new AssetTextFragment.AssetPathProvider() {
        @Override
        public String getPath() {
            return AppHelper.getEulaFileName();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_info_asset_content,
                container, false);

        setToolBar((Toolbar)fragmentLayout.findViewById(R.id.toolbar));
        showToolbarUpNavigation(true);

        Bundle args = getArguments();
        if (args != null) {
            setToolbarTitle(args.getString("KeyToolBarTitle"));

            AssetTextFragment fragment = (AssetTextFragment) getChildFragmentManager()
                    .findFragmentById(R.id.content_area);
            // A child already in the container, as after recreation, is reconfigured rather than
            // added a second time; only a new one is committed below.
            boolean isNewFragment = fragment == null;
            if (isNewFragment) {
                fragment = new AssetTextFragment();
            }
            fragment.setAssetFile(args.getString("KeyAssetFile"));

            if (args.getBoolean("KeyAssetEula", false)) {
                fragment.setPathProvider(eulaProvider);
            }

            if (isNewFragment) {
                getChildFragmentManager().beginTransaction().add(R.id.content_area, fragment).commit();
            }

            contentLayout = (LinearLayout) fragmentLayout.findViewById(R.id.asset_content);
            // From API 28 the layout carries the title as an accessibility pane title; older
            // versions get a spoken announcement instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                contentLayout.setAccessibilityPaneTitle(args.getString("KeyToolBarTitle"));
            }
            else {
                ToastHelper.announce(getContext(), args.getString("KeyToolBarTitle"));
            }
        }

        return fragmentLayout;
    }
}
