// Server replacement for RiderChat's backend (runs on loopback; see README): room music — a small
// catalogue of generated WAV tracks served at the YouTube, Audius and raw GitHub paths the app
// reaches, and the roomMusicManage social action.
package riderserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * The catalogue stands for YouTube (search /results, /watch, stream /videoplayback), Audius
 * (/v1/tracks/search, /v1/tracks/{id}/stream) and the audio repository's raw GitHub files
 * (/example-owner/example-audio/main/audio/{file}.wav). These paths carry no sign-in. Some tracks are
 * only on YouTube, some only on Audius: one of those not streamable, one untitled, one with an id
 * that no stream URL can carry; every track is in the repository. roomMusicManage {roomId, op: clear | delete, entryId} edits a room's queue for its
 * members (a group room's: its group's members).
 */
final class Music {
    private static final String REPOSITORY = "/example-owner/example-audio/";
    private static final int RATE = 8000;
    static final List<Track> CATALOGUE = List.of(
            new Track("Gece Yolu", "Rüzgar Ekibi", "geceYolu_01", null, true, "gece-yolu", 30, 440),
            new Track("Sahil Turu", "Kask Akustik", "sahilTuru01", null, true, "sahil-turu", 20, 523),
            new Track("Dağ Virajı", "Motor Sesleri", null, "Dg4Vrj", true, "dag-viraji", 25, 392),
            new Track("Kayıp Kask", "Motor Sesleri", null, "Kk9Ksk", false, "kayip-kask", 15, 330),
            new Track("", "Motor Sesleri", null, "Ad5Yok", true, "adsiz", 5, 294),
            new Track("Bozuk Kimlik", "Motor Sesleri", null, "Bz/Kml", true, "bozuk-kimlik", 5, 262));
    private final RiderServer server;

    /** One catalogue entry; youtube or audius is null where the track is not on that side. */
    static final class Track {
        final String title, artist, youtube, audius, file;
        final boolean streamable;
        final byte[] audio;

        Track(String title, String artist, String youtube, String audius, boolean streamable, String file,
              int seconds, int hertz) {
            this.title = title; this.artist = artist; this.youtube = youtube; this.audius = audius;
            this.streamable = streamable; this.file = file;
            audio = wav(seconds, hertz);
        }

        boolean matches(String query) {
            String q = query.toLowerCase(Locale.ROOT);
            return !q.isEmpty() && (title.toLowerCase(Locale.ROOT).contains(q) || artist.toLowerCase(Locale.ROOT).contains(q));
        }
    }

    Music(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        routes.put("/results", this::youtubeSearch);
        routes.put("/watch", this::youtubeStreams);
        routes.put("/videoplayback", call -> audio(find(call.request.getRequestUrl().queryParameter("id"), true)));
        routes.put("/v1/tracks/search", this::audiusSearch);
        server.open.addAll(List.of("/results", "/watch", "/videoplayback", "/v1/tracks/search"));
        server.openPrefixes.put("/v1/tracks/", this::audiusStream);
        server.openPrefixes.put(REPOSITORY, this::repositoryFile);
        server.social.actions.put("roomMusicManage", this::manage);
    }

    /** GET /results?search_query=q → {items:[{url, name, uploaderName}]}: YouTube tracks matching q. */
    private Object youtubeSearch(Call call) {
        String query = call.request.getRequestUrl().queryParameter("search_query");
        List<Object> items = new ArrayList<>();
        for (Track track : CATALOGUE) if (track.youtube != null && track.matches(query == null ? "" : query.trim())) {
            items.add(Json.object("url", "https://www.youtube.com/watch?v=" + track.youtube, "name", track.title,
                    "uploaderName", track.artist));
        }
        return Json.object("items", items);
    }

    /** GET /watch?v=id → {audioStreams:[{url, mimeType, averageBitrate}]}; 404 for an unknown id. */
    private Object youtubeStreams(Call call) throws Failure {
        Track track = find(call.request.getRequestUrl().queryParameter("v"), true);
        String url = "https://rr1---sn-rider.googlevideo.com/videoplayback?id=" + track.youtube;
        return Json.object("audioStreams", List.of(
                Json.object("url", url + "&mime=audio%2Fwebm", "mimeType", "audio/webm", "averageBitrate", 160),
                Json.object("url", url + "&mime=audio%2Fmp4", "mimeType", "audio/mp4", "averageBitrate", 128)));
    }

    /** GET /v1/tracks/search?query&limit → {data:[{id, title, is_streamable, access:{stream}, user:{name}}]}. */
    private Object audiusSearch(Call call) {
        HttpUrl url = call.request.getRequestUrl();
        String query = url.queryParameter("query");
        int limit = Math.max(0, Math.min(100, parse(url.queryParameter("limit"), 10)));
        List<Object> data = new ArrayList<>();
        for (Track track : CATALOGUE) if (track.audius != null && data.size() < limit && track.matches(query == null ? "" : query.trim())) {
            data.add(Json.object("id", track.audius, "title", track.title, "is_streamable", track.streamable,
                    "access", Json.object("stream", track.streamable), "user", Json.object("name", track.artist)));
        }
        return Json.object("data", data);
    }

    /** GET /v1/tracks/{id}/stream → the audio; 404 unknown, 403 not streamable. */
    private Object audiusStream(Call call) throws Failure {
        String[] parts = call.request.getRequestUrl().encodedPath().split("/");
        if (parts.length != 5 || !parts[4].equals("stream")) throw new Failure(404, "Parça bulunamadı.");
        Track track = find(parts[3], false);
        if (!track.streamable) throw new Failure(403, "Parça dinlenemez.");
        return audio(track);
    }

    /** GET /example-owner/example-audio/[refs/heads/]main/audio/{file}.wav → the audio. */
    private Object repositoryFile(Call call) throws Failure {
        String rest = call.request.getRequestUrl().encodedPath().substring(REPOSITORY.length());
        if (rest.startsWith("refs/heads/")) rest = rest.substring("refs/heads/".length());
        for (Track track : CATALOGUE) if (rest.equals("main/audio/" + track.file + ".wav")) return audio(track);
        throw new Failure(404, "Dosya bulunamadı.");
    }

    private static Track find(String id, boolean youtube) throws Failure {
        for (Track track : CATALOGUE) if (id != null && id.equals(youtube ? track.youtube : track.audius)) return track;
        throw new Failure(404, "Parça bulunamadı.");
    }

    private static MockResponse audio(Track track) {
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(track.audio));
    }

    private static int parse(String value, int fallback) {
        try { return value == null ? fallback : Integer.parseInt(value); } catch (NumberFormatException e) { return fallback; }
    }

    /** A mono 16-bit PCM WAV of a soft tone. */
    private static byte[] wav(int seconds, int hertz) {
        int samples = seconds * RATE;
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        out.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE)
                .putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        out.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) out.putShort((short) (Math.sin(2 * Math.PI * hertz * i / RATE) * 3000));
        return out.array();
    }

    /**
     * roomMusicManage for a member of the room: clear deletes every audioTracks document and
     * audio/playback and audio/queueOrder; delete removes one track, drops it from queueOrder.ids and
     * stops playback when it is the playing entry.
     */
    private Object manage(Call call) throws Failure {
        String uid = call.uid();
        String roomId = call.text("roomId");
        String room = "rooms/" + roomId;
        if (!roomId.matches("[A-Za-z0-9_-]{1,128}") || record(room + "/members/" + uid) == null && !groupMember(roomId, uid)) {
            throw new Failure(403, "Müziği yalnızca odadaki üyeler yönetebilir.");
        }
        List<Object> writes = new ArrayList<>();
        switch (call.text("op")) {
            case "clear":
                for (Object track : (List<?>) server.documents.query(Json.object("path", room + "/audioTracks")).get("records")) {
                    writes.add(Json.object("path", ((Map<?, ?>) track).get("path"), "op", "delete"));
                }
                writes.add(Json.object("path", room + "/audio/playback", "op", "delete"));
                writes.add(Json.object("path", room + "/audio/queueOrder", "op", "delete"));
                break;
            case "delete": {
                String entry = call.text("entryId");
                if (!entry.matches("[A-Za-z0-9_-]{1,128}")) throw new Failure(400, "Geçersiz parça.");
                writes.add(Json.object("path", room + "/audioTracks/" + entry, "op", "delete"));
                Map<?, ?> order = record(room + "/audio/queueOrder");
                Object ids = order == null ? null : fields(order).get("ids");
                if (ids instanceof List && "a".equals(((List<?>) ids).get(0))) {
                    List<Object> kept = new ArrayList<>((List<?>) ((List<?>) ids).get(1));
                    if (kept.remove(List.of("v", entry))) writes.add(Json.object("path", room + "/audio/queueOrder",
                            "op", "update", "data", List.of("m", Json.object("ids", List.of("a", kept)))));
                }
                Map<?, ?> playback = record(room + "/audio/playback");
                if (playback != null && List.of("v", entry).equals(fields(playback).get("entryId"))) {
                    writes.add(Json.object("path", room + "/audio/playback", "op", "update",
                            "data", List.of("m", Json.object("playing", List.of("v", false)))));
                }
                break;
            }
            default:
                throw new Failure(400, "Bilinmeyen işlem.");
        }
        server.documents.commit(Json.object("writes", writes));
        return Json.object();
    }

    /** A group room (group-{groupId}-{callId}) is its group's members' room. */
    private boolean groupMember(String roomId, String uid) throws Failure {
        if (!roomId.matches("group-[A-Za-z0-9]{20}-[a-f0-9-]{36}")) return false;
        Map<?, ?> group = record("socialGroups/" + roomId.substring(6, 26));
        Object members = group == null ? null : fields(group).get("members");
        return members instanceof List && ((List<?>) ((List<?>) members).get(1)).contains(List.of("v", uid));
    }

    private Map<?, ?> record(String path) throws Failure {
        return (Map<?, ?>) server.documents.get(path).get("record");
    }

    private static Map<?, ?> fields(Map<?, ?> record) {
        return (Map<?, ?>) ((List<?>) record.get("body")).get(1);
    }
}
