// Stand-in for org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory (NewPipe
// Extractor): turns a query into the service's search URL, <base>/results?search_query=<query>.
package org.schabi.newpipe.extractor.linkhandler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class SearchQueryHandlerFactory {
    private final String baseUrl;

    public SearchQueryHandlerFactory(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public SearchQueryHandler fromQuery(String query) {
        return new SearchQueryHandler(baseUrl + "/results?search_query=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
    }
}
