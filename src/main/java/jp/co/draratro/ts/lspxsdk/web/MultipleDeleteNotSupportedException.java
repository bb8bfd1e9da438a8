/*
 * IOException that deleteData throws when a DELETE request is answered with 404.
 */
package jp.co.draratro.ts.lspxsdk.web;

import java.io.IOException;

public class MultipleDeleteNotSupportedException extends IOException {
    public MultipleDeleteNotSupportedException(String detailMessage) {
        super(detailMessage);
    }
}
