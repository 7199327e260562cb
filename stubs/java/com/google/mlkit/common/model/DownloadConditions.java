// Stand-in for ML Kit (not served; on-device models come from Google): models need no download here; see README.
package com.google.mlkit.common.model;

/** When a model may be downloaded; the stand-in's models are built in, so it holds nothing. */
public class DownloadConditions {
    private DownloadConditions() {}

    public static class Builder {
        public DownloadConditions build() { return new DownloadConditions(); }
    }
}
