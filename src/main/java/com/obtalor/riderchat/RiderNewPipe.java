/*
 * Wraps NewPipeExtractor to search YouTube and to pick an audio stream address for a watch URL.
 * ensureInit installs, once, a Downloader that sends the extractor's requests through a shared
 * OkHttp client. searchYouTube and resolveAudioUrl call ensureInit first and catch every
 * Throwable, logging it and returning an empty list or null. Search results are reduced to
 * canonical watch URLs, which is the exact form isYouTubeUrl recognises.
 */
package com.obtalor.riderchat;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/**
 * NewPipeExtractor üzerinden YouTube araması ve sesli akış adresi çözümleme.
 */
final class RiderNewPipe {
    /**
     * Written only inside the synchronized ensureInit after NewPipe.init returns; volatile so
     * other threads see the update.
     */
    private static volatile boolean initialized;

    /**
     * Shared client; redirects are followed and the final URL is reported back to the extractor in
     * each Response.
     */
    private static final OkHttpClient HTTP = RiderHttpClient.builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .build();

    private RiderNewPipe() {
    }

    /**
     * Synchronized, so concurrent first callers install the downloader only once.
     */
    static synchronized void ensureInit() {
        if (initialized) return;
        NewPipe.init(new Downloader() {
            @Override
            public Response execute(Request request) throws IOException, ReCaptchaException {
                // The fixed browser User-Agent is a default: a User-Agent among the request's own
                // headers replaces it, because removeHeader runs before those values are added.
                okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                        .url(request.url())
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0");
                for (Map.Entry<String, List<String>> e : request.headers().entrySet()) {
                    // Null value lists are skipped; otherwise any earlier value for that name is
                    // dropped and every listed value is added, keeping multi-valued headers
                    // intact.
                    if (e.getValue() == null) continue;
                    builder.removeHeader(e.getKey());
                    for (String value : e.getValue()) builder.addHeader(e.getKey(), value);
                }
                String method = request.httpMethod();
                byte[] data = request.dataToSend();
                if ("POST".equalsIgnoreCase(method)) {
                    // POST bodies are sent as JSON, with a missing payload sent as an empty body;
                    // any method other than POST or HEAD goes out as GET.
                    builder.post(RequestBody.create(data == null ? new byte[0] : data, MediaType.parse("application/json")));
                } else if ("HEAD".equalsIgnoreCase(method)) {
                    builder.head();
                } else {
                    builder.get();
                }
                try (okhttp3.Response response = HTTP.newCall(builder.build()).execute()) {
                    // HTTP 429 becomes the extractor's ReCaptchaException instead of a normal
                    // response.
                    if (response.code() == 429) {
                        throw new ReCaptchaException("reCaptcha Challenge requested", request.url());
                    }
                    ResponseBody body = response.body();
                    // The body is read fully inside try-with-resources so the response is closed
                    // afterwards; a null body becomes "".
                    String responseBody = body == null ? "" : body.string();
                    Map<String, List<String>> headers = new HashMap<>(response.headers().toMultimap());
                    return new Response(response.code(), response.message(), headers, responseBody, response.request().url().toString());
                }
            }
        });
        initialized = true;
    }

    static boolean isYouTubeUrl(String url) {
        // A plain prefix check: only the https www watch form matches, which canonicalYouTubeUrl
        // always produces.
        return url != null && url.startsWith("https://www.youtube.com/watch?v=");
    }

    /** Arama — en fazla 15 sonuç, kanonik izleme adresleriyle. */
    static List<SearchItem> searchYouTube(String query) {
        try {
            ensureInit();
            SearchInfo info = SearchInfo.getInfo(ServiceList.YouTube,
                    ServiceList.YouTube.getSearchQHFactory().fromQuery(query));
            List<SearchItem> out = new ArrayList<>();
            // Only stream items with a URL, a non-blank name and a valid video id are kept; the
            // loop stops once 15 have been collected.
            for (InfoItem item : info.getRelatedItems()) {
                if (!(item instanceof StreamInfoItem)) continue;
                StreamInfoItem s = (StreamInfoItem) item;
                String url = s.getUrl();
                String name = s.getName();
                if (url == null || name == null || name.trim().isEmpty()) continue;
                url = canonicalYouTubeUrl(url);
                if (url == null) continue;
                out.add(new SearchItem(name.trim(),
                        s.getUploaderName() == null ? "" : s.getUploaderName().trim(),
                        url));
                if (out.size() >= 15) break;
            }
            return out;
        } catch (Throwable error) {
            Log.w("RiderChat", "NewPipe arama hatas\u0131", error);
            return Collections.emptyList();
        }
    }

    /** URL → önce m4a, yoksa en yüksek bitrate'li sesli akış. */
    static String resolveAudioUrl(String youtubeUrl) {
        try {
            ensureInit();
            StreamInfo info = StreamInfo.getInfo(ServiceList.YouTube, youtubeUrl);
            List<AudioStream> streams = info.getAudioStreams();
            if (streams == null || streams.isEmpty()) return null;
            AudioStream best = null;
            AudioStream bestM4a = null;
            // Streams with no content address are skipped; the loop tracks the highest-bitrate
            // stream overall and the highest-bitrate mp4 or m4a stream, and ties keep the earlier
            // one since the comparison is strict.
            for (AudioStream stream : streams) {
                String mime = stream.getContent();
                if (mime == null || mime.isEmpty()) continue;
                if (best == null || stream.getAverageBitrate() > best.getAverageBitrate()) best = stream;
                boolean m4a = stream.getFormat() != null
                        && (String.valueOf(stream.getFormat().getMimeType()).contains("mp4")
                        || String.valueOf(stream.getFormat().getMimeType()).contains("m4a"));
                if (m4a && (bestM4a == null || stream.getAverageBitrate() > bestM4a.getAverageBitrate())) {
                    bestM4a = stream;
                }
            }
            // An m4a stream wins even at a lower bitrate, e.g. webm at 160 and m4a at 128 returns
            // the m4a one.
            AudioStream chosen = bestM4a != null ? bestM4a : best;
            return chosen == null ? null : chosen.getContent();
        } catch (Throwable error) {
            // Çözümleme hatası null döner; hata detayı log'a düşer.
            Log.w("RiderChat", "NewPipe ses ak\u0131\u015f\u0131 \u00e7\u00f6z\u00fclemedi", error);
            return null;
        }
    }

    /** Yalnız video kimliğini taşıyan kanonik izleme adresi. */
    private static String canonicalYouTubeUrl(String url) {
        int id = url.indexOf("v=");
        if (id < 0 || id + 13 > url.length()) return null;
        String videoId = url.substring(id + 2, id + 13);
        if (!videoId.matches("[A-Za-z0-9_-]{11}")) return null;
        return "https://www.youtube.com/watch?v=" + videoId;
    }

    /**
     * Immutable search result: the title is trimmed, the artist is "" when no uploader name
     * exists, and the URL is already canonical.
     */
    static final class SearchItem {
        final String title;
        final String artist;
        final String url;

        SearchItem(String title, String artist, String url) {
            this.title = title;
            this.artist = artist;
            this.url = url;
        }
    }
}
