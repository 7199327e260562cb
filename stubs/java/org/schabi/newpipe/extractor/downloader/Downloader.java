// Stand-in for org.schabi.newpipe.extractor.downloader.Downloader (NewPipe Extractor): the app
// implements execute(); get() sends a plain GET through it.
package org.schabi.newpipe.extractor.downloader;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.IOException;
import java.util.Map;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;

    public Response get(String url) throws IOException, ReCaptchaException {
        return execute(new Request("GET", url, Map.of(), null));
    }
}
