/*
 * Marker IOException subtype with no added state, so callers can catch it apart from other I/O
 * failures.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import java.io.IOException;

public class DistributedPosterCancelledException extends IOException {
}
