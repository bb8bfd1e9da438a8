/*
 * Host and port held as strings, plus checks on the host text. isValid needs a non-empty host with
 * four dot-separated parts, and the direct, soft-AP and Wivu checks match fixed address text.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public class EndPoint {
    public String host = null;
    public String port = null;

    public EndPoint(String host, String port) {
        this.host = host;
        this.port = port;
    }

    /**
     * 自身が直接接続のIP(192.168.8.xxx)を持っているか
     * @return true / false
     */
    public boolean isDirect() {
        // The validity check runs first, so "192.168.8.5.6" returns false even though it has the
        // matching prefix.
        if (!isValid()) return false;
        return isDirect(host);
    }

    public boolean isSoftAp() {
        if (!isValid()) return false;
        return isSoftAp(host);
    }

    public boolean isValid() {
        return isValid(this);
    }

    public static boolean isDirect(String host) {
        if (host == null || host.isEmpty()) return false;
        // Pure text prefix match; any fourth part passes.
        return host.startsWith("192.168.8.");
    }

    public static boolean isSoftAp(String host) {
        if (host == null || host.isEmpty()) return false;
        // Exact match against one address.
        return host.compareToIgnoreCase("192.168.8.1") == 0;
    }

    public static boolean isWivu(String host) {
        if (host == null || host.isEmpty()) return false;
        return host.startsWith("192.168.8.100");
    }

    /**
     * エンドポイントが有効なものかどうかを確認する
     * @param endPoint インスタンス
     * @return true=有効 / false=無効
     */
    public static boolean isValid(EndPoint endPoint) {
        boolean ret = false;
        // The do-while(false) lets each failed check break straight to the single return.
        do {
            if (null == endPoint) {
                break;
            }

            if (null == endPoint.host) {
                break;
            }

            if (endPoint.host.isEmpty()) {
                break;
            }

            // Only the number of parts is checked, not whether they are numeric, so "a.b.c.d"
            // passes; split drops trailing empty parts, so "1.2.3." yields three.
            String[] tokens = endPoint.host.split("\\.");

            if (4 != tokens.length) {
                break;
            }

            ret = true;
        } while (false);

        return ret;
    }
}
