// Stand-in for org.schabi.newpipe.extractor.stream.StreamInfo (NewPipe Extractor): the audio
// streams of one catalogue track that the server replacement (stubs/java/riderserver) serves,
// fetched through the Downloader given to NewPipe.init. Contract with the server replacement:
//   GET <the track's watch URL>, e.g. https://www.youtube.com/watch?v=<11-character id>
//   200 {"audioStreams":[{"url":"<audio file URL>","mimeType":"audio/mp4",
//                         "averageBitrate":<kbit/s>}, ...]}
// Any other status (404 for an unknown id) is an IOException.
package org.schabi.newpipe.extractor.stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StreamInfo {
    private final List<AudioStream> audioStreams;

    private StreamInfo(List<AudioStream> audioStreams) {
        this.audioStreams = audioStreams;
    }

    public static StreamInfo getInfo(StreamingService service, String url)
            throws IOException, ReCaptchaException, JSONException {
        Response response = NewPipe.getDownloader().get(url);
        if (response.responseCode() != 200) throw new IOException("HTTP " + response.responseCode() + " for " + url);
        JSONArray streams = new JSONObject(response.responseBody()).getJSONArray("audioStreams");
        List<AudioStream> audio = new ArrayList<>();
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            String mimeType = stream.optString("mimeType", null);
            audio.add(new AudioStream(stream.optString("url", null), mimeType == null ? null : new MediaFormat(mimeType),
                    stream.optInt("averageBitrate", -1)));
        }
        return new StreamInfo(audio);
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }
}
