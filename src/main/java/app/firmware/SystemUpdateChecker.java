package app.firmware;

import android.content.Context;
import android.text.TextUtils;

import app.data.Caption;
import app.log.Logger;
import app.util.Prefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks the update server for the newest projector firmware and fetches its documents.
 * <p>
 * The update information is read from the URL in the setting "update_server_url":
 * <pre>
 * &lt;update&gt;
 *   &lt;firmware version="1.2.0" url="..." digestAlgorithm="SHA-256" digest="(hex)"/&gt;
 *   &lt;eula version="1.2.0" url="..."/&gt;
 *   &lt;notice url="..."/&gt;
 * &lt;/update&gt;
 * </pre>
 * An EULA or notice document is {@code <eula><body>text</body></eula>} ({@code <notice>}).
 */
public class SystemUpdateChecker {
    public static final String KEY_SERVER_URL = "update_server_url";

    public enum FileKind {
        EULA_INFO("eula"), NOTICE_INFO("notice");

        private final String rootName;

        FileKind(String rootName) {
            this.rootName = rootName;
        }
    }

    public static class DocumentInfo {
        public Caption body = new Caption();
    }

    private final Context context;
    private FileKind fileKind = FileKind.EULA_INFO;
    private String content;
    private DocumentInfo info;

    public SystemUpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * The update information URL; also the probe target for reaching the update server.
     */
    public static String getServerUrl(Context context) {
        return Prefs.getString2(context, KEY_SERVER_URL, "");
    }

    /**
     * The projector's firmware version as last read from it.
     */
    public static String getInstalledVersion(Context context) {
        return Prefs.getString2(context, "lspxp1_version", "");
    }

    /**
     * Forced update (debug): a check then offers the server's firmware even when it is not newer,
     * and the service polls every 5 minutes.
     */
    public static void setForceUpdate(Context context, boolean force) {
        Prefs.putBoolean(context, "updater_force_update", force);
    }

    public static boolean isDebugMode(Context context) {
        return Prefs.getBoolean2(context, "updater_force_update", false);
    }

    /**
     * Makes the next scheduled check due at once.
     */
    public static void resetCheckState(Context context) {
        UpdateCache.setLastCheckTime(context, 0L);
    }

    /**
     * Compares "x.y.z" versions; an unreadable version counts as older than any other.
     */
    static int compareVersions(String a, String b) {
        int[] va = parseOrNull(a);
        int[] vb = parseOrNull(b);
        if (va == null || vb == null) {
            return va == null ? (vb == null ? 0 : -1) : 1;
        }
        for (int i = 0; i < 3; i++) {
            if (va[i] != vb[i]) {
                return va[i] < vb[i] ? -1 : 1;
            }
        }
        return 0;
    }

    private static int[] parseOrNull(String version) {
        try {
            return UpdateFiles.parseVersion(version);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads the update information and caches it in UpdateCache when it offers a newer firmware
     * than currentVersion. With an unknown current version, only a forced check offers it.
     *
     * @return whether an update is available
     */
    public boolean checkUpdate(String currentVersion, boolean force) throws IOException {
        String url = getServerUrl(context);
        if (TextUtils.isEmpty(url)) {
            throw new IOException("update server not set");
        }
        Element root = parseXml(download(url), "update");
        Element firmware = child(root, "firmware");
        String version = firmware.getAttribute("version");
        boolean newer;
        if (parseOrNull(version) == null) {
            throw new IOException("invalid firmware version: " + version);
        } else if (isDebugMode(context)) {
            newer = true;
        } else if (parseOrNull(currentVersion) == null) {
            newer = force;
        } else {
            newer = compareVersions(version, currentVersion) > 0;
        }
        Logger.debug("SystemUpdate", "server:" + version + " current:" + currentVersion + " update:" + newer);
        if (!newer) {
            return false;
        }
        Element eula = optChild(root, "eula");
        Element notice = optChild(root, "notice");
        UpdateCache.putValues(context, "apk_version", version,
                "apk_url", firmware.getAttribute("url"),
                "digest_algorithm", firmware.getAttribute("digestAlgorithm"),
                "digest_hash", firmware.getAttribute("digest"),
                "eula_version", eula == null ? "" : eula.getAttribute("version"),
                "eula_url", eula == null ? "" : eula.getAttribute("url"),
                "notice_url", notice == null ? "" : notice.getAttribute("url"));
        return true;
    }

    public void setFileKind(FileKind kind) {
        fileKind = kind;
    }

    public SystemUpdateChecker loadLocal(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            content = readAll(input);
        } finally {
            input.close();
        }
        return this;
    }

    /**
     * Downloads the document whose URL is cached under updateCacheKey (eula_url, notice_url).
     */
    public SystemUpdateChecker loadRemote(String updateCacheKey) throws IOException {
        String url = UpdateCache.getValue(context, updateCacheKey);
        if (TextUtils.isEmpty(url)) {
            throw new IOException("no url for " + updateCacheKey);
        }
        content = download(url);
        return this;
    }

    /**
     * Parses the loaded document of the set kind into getInfo().
     */
    public void parse() throws IOException {
        if (content == null) {
            throw new IOException("nothing loaded");
        }
        DocumentInfo parsed = new DocumentInfo();
        parsed.body.text = child(parseXml(content, fileKind.rootName), "body").getTextContent().trim();
        info = parsed;
    }

    public DocumentInfo getInfo() {
        return info;
    }

    public String getContent() {
        return content;
    }

    public void clear() {
        content = null;
        info = null;
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream input = connection.getInputStream();
            try {
                return readAll(input);
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }

    private static Element parseXml(String xml, String rootName) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("unreadable " + rootName + ": " + e.getMessage());
        }
        if (!rootName.equals(root.getTagName())) {
            throw new IOException("not " + rootName + ": " + root.getTagName());
        }
        return root;
    }

    private static Element optChild(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static Element child(Element parent, String name) throws IOException {
        Element element = optChild(parent, name);
        if (element == null) {
            throw new IOException("missing " + name);
        }
        return element;
    }
}
