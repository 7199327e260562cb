// Server replacement for RiderChat's backend (runs on loopback; see README): the profile operations of chat-api's rider-social-tools (achievements, mutual, export-profile).
package riderserver;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * achievements check-in|get {targetUid} → {level, rank, xp, next, days, badges} by the rules the
 * app's sheet shows: +10 XP a UTC day checked in, +50 once for a full profile (name, Rider ID, bio
 * and photo), +100/+300/+1000 after 30/90/365 days of membership, 100 XP a level, "Kurucu" for
 * super admins. mutual list {targetUid} → {items:[{uid, name}], limited}: the friends both share.
 * export-profile get → the caller's stored data. music: a profile's song from the Audius side of
 * the music catalogue: get {targetUid} → {track, hasSelection}, catalog {query} → {items},
 * preview {trackId} → {track, url, id}, set {trackId} (Premium), remove.
 */
final class ProfileTools {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final int MUTUAL_LIMIT = 50;
    private final RiderServer server;
    /** uid to its profile song's track id ("audius-…"). */
    private final Map<String, String> songs = new HashMap<>();
    /** uid to the UTC days it checked in. */
    private final Map<String, Set<String>> checkIns = new HashMap<>();
    /** Users whose full-profile bonus is earned (it stays). */
    private final Set<String> completed = new LinkedHashSet<>();

    ProfileTools(RiderServer server) {
        this.server = server;
    }

    void register() {
        server.tools.operations.put("achievements", this::achievements);
        server.tools.operations.put("mutual", this::mutual);
        server.tools.operations.put("export-profile", this::export);
        server.tools.operations.put("music", this::music);
    }

    private synchronized Object achievements(Call call) throws Failure {
        String uid = call.uid();
        String action = call.text("action");
        if (!action.equals("check-in") && !action.equals("get")) throw new Failure(400, "Bilinmeyen işlem.");
        String target = action.equals("check-in") || call.text("targetUid").isEmpty() ? uid : call.text("targetUid");
        if (action.equals("check-in")) checkIns.computeIfAbsent(uid, key -> new LinkedHashSet<>()).add(LocalDate.now(ZoneOffset.UTC).toString());
        Map<String, Object> profile = fields("publicProfiles/" + target);
        List<Object> badges = new ArrayList<>();
        int days = checkIns.getOrDefault(target, Set.of()).size();
        int xp = days * 10;
        if (!text(profile, "username").isEmpty() && !text(profile, "riderId").isEmpty()
                && !text(profile, "bio").isEmpty() && !text(profile, "photoBase64").isEmpty()) completed.add(target);
        if (completed.contains(target)) {
            xp += 50;
            badges.add("Profil tamamlandı");
        }
        Object joined = profile.get("joinedAt");
        long member = joined instanceof Number ? (System.currentTimeMillis() - ((Number) joined).longValue()) / DAY : 0;
        int[] ages = {30, 90, 365}, awards = {100, 300, 1000};
        for (int i = 0; i < ages.length; i++) {
            if (member < ages[i]) continue;
            xp += awards[i];
            badges.add(ages[i] + " günlük üye");
        }
        if (server.superAdmin(target)) badges.add("Kurucu");
        int level = xp / 100 + 1;
        String rank = level >= 100 ? "Immortal Rider" : level >= 75 ? "Legendary Rider" : level >= 50 ? "Master Rider"
                : level >= 25 ? "Elite Rider" : level >= 10 ? "Rider" : "Yeni Üye";
        return Json.object("level", level, "rank", rank, "xp", xp, "next", 100 - xp % 100, "days", days, "badges", badges);
    }

    private Object mutual(Call call) throws Failure {
        String uid = call.uid();
        if (!call.text("action").equals("list")) throw new Failure(400, "Bilinmeyen işlem.");
        Set<String> mine = friends(uid), theirs = friends(call.text("targetUid"));
        mine.retainAll(theirs);
        List<Object> items = new ArrayList<>();
        for (String friend : mine) {
            if (items.size() == MUTUAL_LIMIT) break;
            String name = text(fields("publicProfiles/" + friend), "username");
            items.add(Json.object("uid", friend, "name", name.isEmpty() ? text(fields("users/" + friend), "username") : name));
        }
        return Json.object("items", items, "limited", mine.size() > MUTUAL_LIMIT);
    }

    /** {uid, exportedAt, documents: {path: fields}, premium, riderPro, premiumProfile}. */
    private Object export(Call call) throws Failure {
        String uid = call.uid();
        if (!call.text("action").equals("get")) throw new Failure(400, "Bilinmeyen işlem.");
        Map<String, Object> documents = new LinkedHashMap<>();
        server.documents.owned(uid).forEach((path, body) -> documents.put(path, Groups.plain(body)));
        return Json.object("uid", uid, "exportedAt", System.currentTimeMillis(), "documents", documents,
                "premium", server.premium.status(uid), "riderPro", server.premium.riderPro(uid),
                "premiumProfile", server.premiumProfile.look(uid));
    }

    private synchronized Object music(Call call) throws Failure {
        String uid = call.uid();
        switch (call.text("action")) {
            case "get":
                String song = songs.get(call.text("targetUid").isEmpty() ? uid : call.text("targetUid"));
                Map<String, Object> track = song == null ? null : track(song);
                return Json.object("track", track != null && Boolean.TRUE.equals(track.remove("streamable")) ? track : null,
                        "hasSelection", song != null);
            case "catalog":
                List<Object> items = new ArrayList<>();
                for (Music.Track entry : Music.CATALOGUE) {
                    if (entry.audius != null && entry.streamable && entry.matches(call.text("query").trim())) {
                        Map<String, Object> item = track("audius-" + entry.audius);
                        item.remove("streamable");
                        items.add(item);
                    }
                }
                return Json.object("items", items, "rawCount", items.size());
            case "preview":
            case "set":
                Map<String, Object> chosen = track(call.text("trackId"));
                if (chosen == null || !Boolean.TRUE.equals(chosen.remove("streamable"))) throw new Failure(404, "Parça bulunamadı.");
                if (call.text("action").equals("set")) {
                    if (!server.premium.premium(uid)) throw new Failure(403, "Premium üyelik gerekli.");
                    songs.put(uid, call.text("trackId"));
                }
                return Json.object("track", chosen, "url", chosen.get("url"), "id", chosen.get("id"));
            case "remove":
                songs.remove(uid);
                return Json.object("ok", true);
            default: throw new Failure(400, "Bilinmeyen işlem.");
        }
    }

    /** The catalogue's Audius track of an "audius-…" id with its stream URL (and "streamable"), or null. */
    private static Map<String, Object> track(String trackId) {
        for (Music.Track entry : Music.CATALOGUE) {
            if (entry.audius == null || !trackId.equals("audius-" + entry.audius)) continue;
            return Json.object("id", trackId, "title", entry.title, "artist", entry.artist, "artwork", "",
                    "url", "https://api.audius.co/v1/tracks/" + entry.audius + "/stream",
                    "source", "https://api.audius.co/v1/tracks/" + entry.audius,
                    "license", "Audius Open Music License", "streamable", entry.streamable);
        }
        return null;
    }

    /** The users in a friendship with the user. */
    private Set<String> friends(String uid) throws Failure {
        Set<String> friends = new LinkedHashSet<>();
        for (Object record : (List<?>) server.documents.query(Json.object("path", "friendships")).get("records")) {
            Object members = ((Map<?, ?>) Groups.plain(((Map<?, ?>) record).get("body"))).get("members");
            if (members instanceof List && ((List<?>) members).contains(uid)) {
                for (Object member : (List<?>) members) if (!uid.equals(member)) friends.add(String.valueOf(member));
            }
        }
        return friends;
    }

    private Map<String, Object> fields(String path) throws Failure {
        Map<String, Object> fields = Groups.read(server.documents, path);
        return fields == null ? Map.of() : fields;
    }

    private static String text(Map<String, Object> fields, String key) {
        Object value = fields.get(key);
        return value instanceof String ? ((String) value).trim() : "";
    }
}
