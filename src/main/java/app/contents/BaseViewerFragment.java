package app.contents;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.ble.BaseFragment;
import app.projector.SettingFragment;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;

public abstract class BaseViewerFragment extends BaseFragment {

    protected Handler handler;
    private RelativeLayout contentLayout;

    /**
     * Null until onCreateView() has run.
     */
    protected RelativeLayout getContentLayout(){
        return contentLayout;
    }

    /**
     * A view that still has a parent cannot be added to another layout, so it is removed first.
     */
    protected void detachView(View view){
        ViewGroup parent = (ViewGroup)view.getParent();
        if ( parent != null ){
            parent.removeView(view);
        }
    }

    @Override
    protected abstract String getDeviceAddress();

    protected void postResult(ResultData result){
        if( result != null ) {
            // handler is not set here; a subclass must assign it before any result is posted. A
            // null result sends nothing.
            Message message = handler.obtainMessage();
            // Receivers read what = 1 as a ResultData in obj.
            message.what = 1;
            message.obj = result;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contents_viewer_base, container, false);

        // Tool Bar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.contents_viewer_toolbar);
        setToolBar(toolbar);
        showToolbarUpNavigation(true);
        setToolbarMenu(R.menu.menu_poster_main_settings, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                replaceFragment(new SettingFragment());
                return true;
            }
        });

        // Content View
        contentLayout = (RelativeLayout)view.findViewById(R.id.page_view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The BLE link for this device is released whenever the screen leaves the foreground;
        // onResume() calls reload() to set things up again.
        BleService.release(getDeviceAddress());
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    protected abstract void reload();

    static class ResultData {
        public final String key;
        final String value;

        ResultData(String key, String value){
            this.key = key;
            this.value = value;
        }
    }
}
