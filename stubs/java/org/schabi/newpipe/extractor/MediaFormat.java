// Stand-in for org.schabi.newpipe.extractor.MediaFormat (NewPipe Extractor): a stream's format by
// its MIME type.
package org.schabi.newpipe.extractor;

public final class MediaFormat {
    private final String mimeType;

    public MediaFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
