package info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;

import app.util.Prefs;

import jp.co.draratro.ts.lspxsdk.ble.model.Region;

class NoticeAdapter extends ArrayAdapter {

    interface PosterListener {

        void onPosterSelected(int id);
    }

    NoticeAdapter(Activity activity) {
        super(activity, android.R.layout.simple_expandable_list_item_1);
        this.activity = activity;

        linkClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                int type = view.getHitTestResult().getType();
                boolean internal = (type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                        || url.startsWith("internal://poster:")
                        || url.startsWith("http://")
                );

                if (!internal) {
                    return false;
                }

                url = expandTypeTag(url);
                if (url.startsWith("internal://poster:")) {
                    if (listener != null) {
                        String posterId = url.substring("internal://poster:".length());
                        listener.onPosterSelected(Integer.parseInt(posterId));
                    }
                    return true;
                }

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);

                return true;
            }
        };

        pageClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setWebViewClient(linkClient);
            }
        };
    }

    private String expandTypeTag(String url) {
        // "%3Ctype%3E" is the percent-encoded <type> tag. For a region with code c, "a?%3Ctype%3E"
        // becomes "a?type=c"; with Region.Unknown it becomes "a?".
        if (url.contains("%3Ctype%3E")) {
            // If region not set, replace the tag to blank.

            Region region = Prefs.getRegion(activity);
            String type = (region == Region.Unknown) ? "" : ("type=" + region.code());
            url = url.replace("%3Ctype%3E", type);
        }

        return url;
    }

    void setListener(PosterListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WebView view = (WebView) convertView;
        if (view == null) {
            view = new WebView(activity);
        }

        // A recycled view may still hold linkClient from an earlier page, so pageClient is set
        // again before every load.
        view.setWebViewClient(pageClient);

        String body = (String) getItem(position);
        if (body != null) {
            view.loadUrl(body);
        }

        return view;
    }

    private final Activity activity;
    private final WebViewClient linkClient;
    private final WebViewClient pageClient;
    private PosterListener listener;
}
