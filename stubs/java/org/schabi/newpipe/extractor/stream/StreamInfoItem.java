// Stand-in for org.schabi.newpipe.extractor.stream.StreamInfoItem (NewPipe Extractor): a search
// result that is a stream, with its uploader.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public final class StreamInfoItem extends InfoItem {
    private final String uploaderName;

    public StreamInfoItem(String url, String name, String uploaderName) {
        super(url, name);
        this.uploaderName = uploaderName;
    }

    public String getUploaderName() {
        return uploaderName;
    }
}
