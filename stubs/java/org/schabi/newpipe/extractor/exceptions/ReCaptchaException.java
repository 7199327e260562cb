// Stand-in for org.schabi.newpipe.extractor.exceptions.ReCaptchaException (NewPipe Extractor):
// the service asked for a captcha (the app raises it on HTTP 429).
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends Exception {
    private final String url;

    public ReCaptchaException(String message, String url) {
        super(message);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
