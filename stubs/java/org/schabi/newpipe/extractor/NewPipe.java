// Stand-in for org.schabi.newpipe.extractor.NewPipe (NewPipe Extractor): keeps the Downloader
// that the app hands it, through which every search and stream lookup is fetched.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static volatile Downloader downloader;

    private NewPipe() {
    }

    public static void init(Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
