// Stand-in for org.schabi.newpipe.extractor.InfoItem (NewPipe Extractor): one search result.
package org.schabi.newpipe.extractor;

public class InfoItem {
    private final String url;
    private final String name;

    public InfoItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
