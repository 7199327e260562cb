// Stand-in for org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler (NewPipe Extractor):
// the URL of one search.
package org.schabi.newpipe.extractor.linkhandler;

public final class SearchQueryHandler {
    private final String url;

    SearchQueryHandler(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
