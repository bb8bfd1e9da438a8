package jp.co.draratro.ts.lspxp1.service.http;

import java.util.Map;

/**
 * One request received by {@link BaseHttpServer}: the request method, the path of its URI and
 * its headers, whose names are lower-cased ("range").
 */
public class HttpSession {

    private final String method;
    private final String uri;
    private final Map<String, String> headers;

    HttpSession(String method, String uri, Map<String, String> headers) {
        this.method = method;
        this.uri = uri;
        this.headers = headers;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
