package info;

import java.util.List;
import java.util.Map;

/**
 * One notice of the distribution server: its id, notification date, page URL per language tag and
 * the region codes it is meant for (empty = every region).
 */
public class NoticeItem {

    private final String id;
    private final String date;
    private final Map<String, String> contents;
    private final List<String> regions;

    public NoticeItem(String id, String date, Map<String, String> contents, List<String> regions) {
        this.id = id;
        this.date = date;
        this.contents = contents;
        this.regions = regions;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getContents() {
        return contents;
    }

    public List<String> getRegions() {
        return regions;
    }
}
