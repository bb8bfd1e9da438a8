/*
 * Downloads the poster distribution XML and turns it into a PosterInformation with one PosterEntry
 * per condition element. getDistributedPosterInformation loads the root document and may return
 * null early, based on its LastUpdate attribute and two stored preferences. Otherwise it walks a
 * chain of pages linked through Extensions elements, calling parseConditions on each page and
 * findNextLink to get the next address. findNextLink also sets the static fromFirstLink flag,
 * which the caller must read right after the call because the next call overwrites it. All pages
 * append into one shared list.
 */
package app.poster2;

import android.content.Context;
import android.text.TextUtils;

import app.notification.PreferenceStore;
import app.util.DistributionUrls;
import app.util.NoticeXmlParser;
import app.util.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 配信されたPoster情報の解析クラス
 */
public abstract class DistributedPosterParser {


    /**
     * Appends one PosterEntry for each element child of the first ApplyConditions element; with no
     * such element the list is left unchanged. Missing values stay as empty strings, since each
     * field starts as "" and Element.getAttribute returns "" for an absent attribute.
     */
    private static void parseConditions(Element element, List distributedPosterInfo) {
        NodeList node = element.getElementsByTagName("ApplyConditions");
        if (node != null) {
            if (node.getLength() == 0) {
                return;
            }
            // getElementsByTagName searches all descendants, so item(0) is the first match in
            // document order anywhere below the page root, and only its direct children are read;
            // text nodes between elements are skipped by the node type check.
            NodeList applyConditions = node.item(0).getChildNodes();
            for (int i = 0; i < applyConditions.getLength(); i++) {
                Node element2 = applyConditions.item(i);

                if (element2.getNodeType() == Node.ELEMENT_NODE) {
                    Element element3 = (Element) element2;
                    String releaseDate = "";
                    String expirationDate = "";
                    String order = "";
                    // Every model rule is collected, while the other keys keep only their last
                    // value: rules model=A, model=B, order=2, order=3 give modelInfo [A, B] and
                    // order "3". Keys other than these four are ignored.
                    List modelInfo = new ArrayList<String>();
                    NodeList nodes = element3.getElementsByTagName("Rules");
                    if (null != nodes && null != nodes.item(0)) {
                        NodeList applyNodes = nodes.item(0).getChildNodes();
                        String key;
                        for (int j = 0; j < applyNodes.getLength(); j++) {
                            Node ruleElem = applyNodes.item(j);
                            if (ruleElem.getNodeType() == Node.ELEMENT_NODE) {
                                Element ruleElemEx = (Element) ruleElem;
                                key = ruleElemEx.getAttribute("Key");
                                String value = ruleElemEx.getAttribute("Value");
                                switch (key) {
                                    case "model":
                                        modelInfo.add(value);
                                        break;
                                    case "release_date":
                                        releaseDate = value;
                                        break;
                                    case "expiration_date":
                                        expirationDate = value;
                                        break;
                                    case "order":
                                        order = value;
                                        break;
                                }
                            }
                        }
                    }

                    String id = "";
                    String contentUri = "";
                    String thumbnailUri = "";
                    String titleInfoUri = "";
                    nodes = element3.getElementsByTagName("Distributions");
                    boolean hasInstallParams = false;
                    String contentSize = "";
                    if (null != nodes && null != nodes.item(0)) {
                        NodeList distributionNodes = nodes.item(0).getChildNodes();
                        for (int j = 0; j < distributionNodes.getLength(); j++) {
                            Node node2 = distributionNodes.item(j);
                            if (node2.getNodeType() == Node.ELEMENT_NODE) {
                                Element element4 = (Element) node2;
                                // id is overwritten by every distribution element, so the entry
                                // carries the ID of the last one, whatever file it points at.
                                id = element4.getAttribute("ID");
                                // Plain http addresses on the distribution host are rewritten to
                                // https; other addresses pass through unchanged.
                                String uri = element4.getAttribute("URI").replace("http://info.update.sony.net/", "https://info.update.sony.net/");
                                // The file type is chosen by substring, checked in this order, so
                                // a URI containing both theme.zip and thumbnail counts as the
                                // content package; a URI matching none of the three contributes
                                // only its ID.
                                if (uri.contains("theme.zip")) {
                                    contentUri = uri;
                                    contentSize = element4.getAttribute("Size");
                                    String installParams = element4.getAttribute("InstallParams");
                                    // Size and the install flag come only from a theme.zip
                                    // element; if several exist, the last one wins.
                                    hasInstallParams = false;
                                    if(!TextUtils.isEmpty(installParams)) {
                                        hasInstallParams = true;
                                    }
                                } else if (uri.contains("thumbnail")) {
                                    thumbnailUri = uri;
                                } else if (uri.contains("descriptions.json")) {
                                    titleInfoUri = uri;
                                }
                            }
                        }
                    }
                    distributedPosterInfo.add(new PosterEntry(id, releaseDate, expirationDate, order, modelInfo, contentUri, hasInstallParams, thumbnailUri, titleInfoUri,contentSize));
                }
            }
        }
    }

    /**
     * Set by findNextLink: true when the link it returned came from a first key, false for a next
     * key or for no link.
     */
    private static boolean fromFirstLink = false;

    /**
     * Returns the Value of the last Extensions child whose Key is next or first, or "" when there
     * is none, which ends the paging loop.
     */
    private static String findNextLink(Element element) {
        fromFirstLink = false;
        NodeList node = element.getElementsByTagName("Extensions");
        String uri = "";
        if (node != null && null != node.item(0)) {
            NodeList extensionsNodes = node.item(0).getChildNodes();
            for (int i = 0; i < extensionsNodes.getLength(); i++) {
                Node extensionsNode = extensionsNodes.item(i);
                if (extensionsNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element extensionsElem = (Element) extensionsNode;
                    String key = extensionsElem.getAttribute("Key");
                    if ("next".equals(key) || "first".equals(key)) {
                        uri = extensionsElem.getAttribute("Value");
                        uri = uri.replace("http://info.update.sony.net/", "https://info.update.sony.net/");
                        fromFirstLink = "first".equals(key);
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Returns null when nothing needs refreshing; otherwise the result carries the root's
     * LastUpdate, not that of any later page. IOException, parser and SAX errors from any page
     * propagate, and entries already read are discarded.
     */
    public static PosterInformation getDistributedPosterInformation(Context context) throws IOException, ParserConfigurationException, SAXException {
        final List<PosterEntry> posterEntries = new ArrayList<>();
        String url = app.util.DistributionUrls.getDistributionUrl(context);
        Element element = NoticeXmlParser.loadRootElement(url);
        String lastUpdate = element.getAttribute("LastUpdate");
        String lastPosterUpdate = Prefs.getString2(context, "distributed_poster_last_update", "");
        PreferenceStore preferenceStore = PreferenceStore.getInstance();
        // The early exit needs both conditions: the stored last update must equal the root's
        // LastUpdate and the oneshot flag must be true; if either fails, every page is read again.
        if (lastPosterUpdate.equals(lastUpdate) &&
                preferenceStore.getBoolean(context, "oneshot_distributed_poster_sys_error_not_update")) {
            return null;
        }

        // When the root offers a first link, the root is treated as an index and its own
        // conditions are skipped; the entries then come from the first page and the pages after
        // it.
        String link2 = findNextLink(element);
        if (!fromFirstLink) {
            parseConditions(element, posterEntries);
        }
        // Each page's own link decides the next page to load; the loop stops only when a page
        // yields an empty link.
        while (!TextUtils.isEmpty(link2)) {
            element = NoticeXmlParser.loadRootElement(link2);
            parseConditions(element, posterEntries);
            link2 = findNextLink(element);
        }
        PosterInformation posterInformation = new PosterInformation(lastUpdate,posterEntries);
        return posterInformation;
    }
}
