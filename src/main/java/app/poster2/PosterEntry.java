/*
 * Immutable record of one distributed poster condition as built by DistributedPosterParser: its
 * rules (release and expiration dates, order, model list) and the URIs, size and install flag
 * taken from its distribution elements. Values stay as the strings found in the XML, with "" for
 * anything missing.
 */
package app.poster2;

import java.util.List;

public class PosterEntry {
    private final String id;
    private final String releaseDate;
    private final String expirationDate;
    private final String order;
    /**
     * Holds the caller's list itself; getModelInfo returns that same list, so changes made through
     * it show up in this entry.
     */
    private final List modelInfo;
    private final String contentUri;
    private final boolean hasInstallParams;
    private final  String thumbnailUri;
    private final String titleInfoUri;
    private final String contentSize;
    PosterEntry(String id, String releaseDate, String expirationDate, String order, List modelInfo, String contentUri, boolean hasInstallParams , String thumbnailUri,String titleInfoUri,String contentSize) {
        this.id = id;
        this.releaseDate = releaseDate;
        this.expirationDate = expirationDate;
        this.order = order;
        this.modelInfo = modelInfo;
        this.contentUri = contentUri;
        this.hasInstallParams = hasInstallParams;
        this.thumbnailUri = thumbnailUri;
        this.titleInfoUri = titleInfoUri;
        this.contentSize = contentSize;
    }

    public String getContentSize() {
        return contentSize;
    }

    public String getContentUri() {
        return contentUri;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getId() {
        return id;
    }

    public List<String> getModelInfo() {
        return modelInfo;
    }

    public String getOrder() {
        return order;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public String getTitleInfoUri() {
        return titleInfoUri;
    }
}
