/*
 * Pairs the root LastUpdate stamp of a distribution with all poster entries parsed from its pages.
 */
package app.poster2;

import java.util.List;

public class PosterInformation {
    private final String lastUpdate;
    private final List entries;
    public PosterInformation(String lastUpdate,List<PosterEntry> entries){
        this.lastUpdate = lastUpdate;
        this.entries = entries;
    }

    public List<PosterEntry> getDistributedPosterInformation() {
        return entries;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }
}
