// Stand-in for org.schabi.newpipe.extractor.StreamingService (NewPipe Extractor): a service by
// its base URL, which makes its search URLs.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;

public final class StreamingService {
    private final String baseUrl;

    StreamingService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return new SearchQueryHandlerFactory(baseUrl);
    }
}
