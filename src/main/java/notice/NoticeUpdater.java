package notice;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import app.notification.PreferenceStore;
import app.util.DistributionUrls;
import app.util.NoticeXmlParser;
import app.util.Prefs;
import info.NoticeItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads notice entries from a paged XML feed and checks, on a background thread, how many are new
 * for this device. loadNotices starts at the notice URL and follows each page's next or first link
 * until a page gives none, and it hands pages to parseApplyConditions except a page whose own link
 * is keyed first. parseNextUrl reports that key through the static firstPageFlag, which
 * loadNotices reads right after each call, so two loads running at once share it.
 * checkOneshotNotices compares notice ids with a stored latest id and reports the count to the
 * application and the callback.
 */
public abstract class NoticeUpdater {
    public interface NoticeCallback {
        void onNoticesUpdated();
    }

    private static boolean firstPageFlag;

    private static String parseNextUrl(Element root) {
        NodeList extensions = root.getElementsByTagName("Extensions");
        String nextUrl = "";
        firstPageFlag = false;
        if (extensions != null && extensions.item(0) != null) {
            NodeList children = extensions.item(0).getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node property = children.item(i);
                if (property.getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element) property;
                    String key = elem.getAttribute("Key");
                    if ("next".equals(key) || "first".equals(key)) {
                        nextUrl = elem.getAttribute("Value")
                                .replace("http://updates.example/", "https://updates.example/");
                        firstPageFlag = "first".equals(key);
                    }
                }
            }
        }

        return nextUrl;
    }

    /**
     * Returns at once while oneshot_information_url is set; that flag is written only after a
     * successful load, so a failed load is retried on the next call.
     */
    public static void checkOneshotNotices(final FragmentActivity activity, final NoticeCallback callback) {
        PreferenceStore store = PreferenceStore.getInstance();
        if (store.getBoolean(activity, "oneshot_information_url")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int newNoticeCount = 0;
                // A value of -1 means there is no baseline yet, so the first successful run stores
                // the newest matching id and reports nothing.
                int latestNoticeId = Prefs.getInt2(activity, "latest_notice_id", -1);
                int newestNoticeId = 0;
                Region region = Prefs.getRegion(activity);
                try {
                    for (NoticeItem item : loadNotices(activity)) {
                        // A non-numeric id throws and ends the loop, keeping the count gathered so
                        // far.
                        int id = Integer.parseInt(item.getId());
                        if (id > latestNoticeId) {
                            List<String> regions = item.getRegions();
                            if (!regions.isEmpty()) {
                                // Notices with a region list count only when the device region is
                                // known and listed, and an empty list means every region. Example:
                                // a latest id of 12 with ids 11, 13 and 14, where 14 is limited to
                                // another region, gives a count of 1.
                                if (region == Region.Unknown || !regions.contains(region.code())) {
                                    continue;
                                }
                            }
                            if (latestNoticeId == -1 && id > newestNoticeId) {
                                newestNoticeId = id;
                            }
                            newNoticeCount++;
                        }
                    }

                    store.putBoolean(activity, "oneshot_information_url", true);
                } catch (Exception e) {
                    // Can't read notices
                    if (latestNoticeId == -1) {
                        // Without a baseline, a failed load writes nothing, so the next call tries
                        // again to set one.
                        return;
                    }
                }

                // This also runs after a failed load once a baseline exists. This method writes
                // latest_notice_id only while it is still -1.
                if (latestNoticeId == -1) {
                    // Initialize the latest notice ID
                    Prefs.putInt(activity, "latest_notice_id", newestNoticeId);
                } else if (newNoticeCount > 0) {
                    ((AppGlobals) activity.getApplication()).setPageCount(newNoticeCount);
                    // The page count is set from the worker thread, and the callback is posted to
                    // the UI thread.
                    if (callback != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onNoticesUpdated();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Groups consecutive ApplyCondition elements that share an html distribution ID into one
     * NoticeItem. Each condition adds its language-to-URI body, while the date and models come
     * only from the group's first condition. Example: conditions with ID 5 in en, ID 5 in ja and
     * ID 6 in en give two items, 5 with en and ja bodies and 6 with an en body. Only the first
     * ApplyConditions element is read.
     */
    private static void parseApplyConditions(Element root, List<NoticeItem> notices) {
        NodeList conditions = root.getElementsByTagName("ApplyConditions");
        if (conditions == null || conditions.getLength() == 0) {
            return;
        }

        String id = "";
        String date = "";
        List<String> models = new ArrayList<>();
        Map<String, String> bodies = new HashMap<>();

        NodeList applyConditions = conditions.item(0).getChildNodes();
        for (int i = 0; i < applyConditions.getLength(); i++) {
            Node applyCondition = applyConditions.item(i);
            if (applyCondition.getNodeType() == Node.ELEMENT_NODE) {
                Element cond = (Element) applyCondition;

                String lang = "";
                String date_ = "";
                List<String> models_ = new ArrayList<>();
                NodeList rules = cond.getElementsByTagName("Rules");
                if (rules != null && rules.item(0) != null) {
                    NodeList childNodes = rules.item(0).getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node childNode = childNodes.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) childNode;
                            switch (element.getAttribute("Key")) {
                                case "language":
                                    lang = element.getAttribute("Value");
                                    break;
                                case "notification_date":
                                    date_ = element.getAttribute("Value");
                                    break;
                                case "model":
                                    models_.add(element.getAttribute("Value"));
                                    break;
                            }
                        }
                    }
                }

                String id_ = "";
                String html = "";
                NodeList distributions = cond.getElementsByTagName("Distributions");
                if (distributions != null && distributions.item(0) != null) {
                    NodeList nodeList = distributions.item(0).getChildNodes();
                    for (int j = 0; j < nodeList.getLength(); j++) {
                        Node distribution = nodeList.item(j);
                        if (distribution.getNodeType() == Node.ELEMENT_NODE) {
                            Element dist = (Element) distribution;
                            // Only the first child with InstallType html is taken; without one,
                            // id_ stays empty and this condition's body and models carry into the
                            // next group.
                            if ("html".equals(dist.getAttribute("InstallType"))) {
                                id_ = dist.getAttribute("ID");
                                html = dist.getAttribute("URI")
                                        .replace("http://updates.example/", "https://updates.example/");
                                break;
                            }
                        }
                    }
                }

                // A new ID closes the running group by adding it and starting fresh collections,
                // so each added NoticeItem keeps its own maps and lists.
                if (!TextUtils.isEmpty(id)) {
                    if (id_.equals(id)) {
                        bodies.put(lang, html);
                        continue;
                    }
                    notices.add(new NoticeItem(id, date, bodies, models));
                    models = new ArrayList<>();
                    bodies = new HashMap<>();
                }

                bodies.put(lang, html);
                models.addAll(models_);
                id = id_;
                date = date_;
            }
        }

        // Flushes the last group, if one was opened.
        if (!TextUtils.isEmpty(id)) {
            notices.add(new NoticeItem(id, date, bodies, models));
        }
    }

    /**
     * Throws on the first page that fails to load, discarding the notices already parsed from
     * earlier pages.
     */
    public static List<NoticeItem> loadNotices(Context context) throws IOException, ParserConfigurationException, SAXException {
        List<NoticeItem> notices = new ArrayList<>();
        String url = DistributionUrls.getNoticeUrl(context);

        do {
            Element root = NoticeXmlParser.loadRootElement(url);
            url = parseNextUrl(root);
            if (!firstPageFlag) {
                parseApplyConditions(root, notices);
            }
        } while (!TextUtils.isEmpty(url));
        return notices;
    }
}
