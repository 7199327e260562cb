// Stand-in for org.schabi.newpipe.extractor.search.SearchInfo (NewPipe Extractor): a search of the
// small music catalogue that the server replacement (stubs/java/riderserver) serves, fetched
// through the Downloader given to NewPipe.init. Contract with the server replacement:
//   GET https://www.youtube.com/results?search_query=<URL-encoded query>
//   200 {"items":[{"url":"https://www.youtube.com/watch?v=<11-character id>",
//                  "name":"<title>","uploaderName":"<artist>"}, ...]}
// Any other status is an IOException.
package org.schabi.newpipe.extractor.search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SearchInfo {
    private final List<InfoItem> relatedItems;

    private SearchInfo(List<InfoItem> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query)
            throws IOException, ReCaptchaException, JSONException {
        Response response = NewPipe.getDownloader().get(query.getUrl());
        if (response.responseCode() != 200) throw new IOException("HTTP " + response.responseCode() + " for " + query.getUrl());
        JSONArray items = new JSONObject(response.responseBody()).getJSONArray("items");
        List<InfoItem> related = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            related.add(new StreamInfoItem(item.optString("url", null), item.optString("name", null),
                    item.optString("uploaderName", null)));
        }
        return new SearchInfo(related);
    }

    public List<InfoItem> getRelatedItems() {
        return relatedItems;
    }
}
