// Stand-in for org.schabi.newpipe.extractor.ServiceList (NewPipe Extractor): the YouTube service,
// the only one RiderChat uses.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService("https://www.youtube.com");

    private ServiceList() {
    }
}
