package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import java.io.IOException;

/**
 * DistributedPoster処理時に発生した例外
 */

public class DistributedPosterException extends IOException {
}
