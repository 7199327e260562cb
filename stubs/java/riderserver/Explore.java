// Server replacement for RiderChat's backend (runs on loopback; see README): the Explore ("Keşfet") social actions of voice-server's token endpoint.
package riderserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * Members' posts (a caption, a photo or both), held in memory, newest first, with their likes and
 * comments: exploreFeed, explorePostCreate, explorePostDelete, exploreLike, exploreComments,
 * exploreCommentAdd, exploreCommentDelete and exploreNotifications. A post's key is "post:" + its
 * id. Posts of people blocked either way stay out of the feed and can't be liked or answered.
 */
final class Explore {
    private static final int CAPTION_MAX = 500;
    private final RiderServer server;
    /** Newest first. */
    private final List<Post> posts = new ArrayList<>();

    private static final class Post {
        final String id = UUID.randomUUID().toString();
        final String owner;
        final String caption;
        final String photo;
        final long at = System.currentTimeMillis();
        /** Liker uid to the time of the like, in order. */
        final Map<String, Long> likes = new LinkedHashMap<>();
        /** {id, uid, text, at}, oldest first. */
        final List<Map<String, Object>> comments = new ArrayList<>();

        Post(String owner, String caption, String photo) {
            this.owner = owner;
            this.caption = caption;
            this.photo = photo;
        }

        String title() {
            return caption.isEmpty() ? "Paylaşım" : caption;
        }
    }

    Explore(RiderServer server) {
        this.server = server;
    }

    void register() {
        server.social.actions.put("exploreFeed", this::feed);
        server.social.actions.put("explorePostCreate", this::create);
        server.social.actions.put("explorePostDelete", this::delete);
        server.social.actions.put("exploreLike", this::like);
        server.social.actions.put("exploreComments", this::comments);
        server.social.actions.put("exploreCommentAdd", this::commentAdd);
        server.social.actions.put("exploreCommentDelete", this::commentDelete);
        server.social.actions.put("exploreNotifications", this::notifications);
    }

    /** {onlyMine, offset, limit} → {items, hasMore, nextOffset, totalLikes (on the caller's posts)}. */
    private synchronized Object feed(Call call) throws Failure {
        String uid = call.uid();
        boolean onlyMine = call.flag("onlyMine");
        int offset = Math.max(0, number(call, "offset", 0));
        int limit = Math.max(1, Math.min(50, number(call, "limit", 12)));
        List<Post> shown = new ArrayList<>();
        int totalLikes = 0;
        for (Post post : posts) {
            if (post.owner.equals(uid)) totalLikes += post.likes.size();
            if (onlyMine ? post.owner.equals(uid) : !Friends.blocked(server, uid, post.owner)) shown.add(post);
        }
        List<Object> items = new ArrayList<>();
        for (Post post : shown.subList(Math.min(offset, shown.size()), Math.min(offset + limit, shown.size()))) {
            Map<String, Object> item = Json.object("key", "post:" + post.id, "postId", post.id, "kind", "post",
                    "ownerUid", post.owner, "caption", post.caption, "photo", post.photo, "createdAtMs", post.at,
                    "canDelete", post.owner.equals(uid) || server.superAdmin(uid), "liked", post.likes.containsKey(uid),
                    "likeCount", post.likes.size(), "commentCount", post.comments.size());
            Object name = Friends.field(server, "publicProfiles/" + post.owner, "username");
            Object avatar = Friends.field(server, "publicProfiles/" + post.owner, "photoBase64");
            if (name != null) item.put("username", name);
            if (avatar != null) item.put("avatarBase64", avatar);
            items.add(item);
        }
        int next = Math.min(offset + limit, shown.size());
        return Json.object("items", items, "hasMore", next < shown.size(), "nextOffset", next, "totalLikes", totalLikes);
    }

    /** {caption, photo}: one of them at least; refused under a message penalty. */
    private synchronized Object create(Call call) throws Failure {
        String uid = call.uid();
        if (server.accounts.active(uid, "message") != null) throw new Failure(403, "RIDER_PENALTY:message");
        String caption = call.text("caption").trim();
        String photo = call.text("photo");
        if (caption.isEmpty() && photo.isEmpty()) throw new Failure(400, "Fotoğraf veya açıklama ekle.");
        if (caption.length() > CAPTION_MAX) throw new Failure(400, "Açıklama çok uzun.");
        Post post = new Post(uid, caption, photo);
        posts.add(0, post);
        return Json.object("postId", post.id);
    }

    /** {postId}: the owner or a super admin. */
    private synchronized Object delete(Call call) throws Failure {
        String uid = call.uid();
        Post post = post(call.text("postId"));
        if (!post.owner.equals(uid) && !server.superAdmin(uid)) throw refused();
        posts.remove(post);
        return Json.object("ok", true);
    }

    /** {postKey} toggles the caller's like → {liked, likeCount}. */
    private synchronized Object like(Call call) throws Failure {
        String uid = call.uid();
        Post post = open(uid, call.text("postKey"));
        if (post.likes.remove(uid) == null) post.likes.put(uid, System.currentTimeMillis());
        return Json.object("liked", post.likes.containsKey(uid), "likeCount", post.likes.size());
    }

    /** {postKey} → {comments: [{id, uid, username, text, createdAtMs}]}, oldest first. */
    private synchronized Object comments(Call call) throws Failure {
        Post post = open(call.uid(), call.text("postKey"));
        List<Object> comments = new ArrayList<>();
        for (Map<String, Object> comment : post.comments) {
            Map<String, Object> item = Json.object("id", comment.get("id"), "uid", comment.get("uid"),
                    "text", comment.get("text"), "createdAtMs", comment.get("at"));
            Object name = Friends.field(server, "publicProfiles/" + comment.get("uid"), "username");
            if (name != null) item.put("username", name);
            comments.add(item);
        }
        return Json.object("comments", comments);
    }

    /** {postKey, text} → {id}. */
    private synchronized Object commentAdd(Call call) throws Failure {
        String uid = call.uid();
        Post post = open(uid, call.text("postKey"));
        String text = call.text("text").trim();
        if (text.isEmpty() || text.length() > CAPTION_MAX) throw new Failure(400, "Yorum 1–500 karakter olmalı.");
        String id = UUID.randomUUID().toString();
        post.comments.add(Json.object("id", id, "uid", uid, "text", text, "at", System.currentTimeMillis()));
        return Json.object("id", id);
    }

    /** {postKey, commentId}: its author, the post's owner or a super admin. */
    private synchronized Object commentDelete(Call call) throws Failure {
        String uid = call.uid();
        Post post = post(key(call.text("postKey")));
        for (Map<String, Object> comment : post.comments) {
            if (!comment.get("id").equals(call.text("commentId"))) continue;
            if (!uid.equals(comment.get("uid")) && !post.owner.equals(uid) && !server.superAdmin(uid)) throw refused();
            post.comments.remove(comment);
            return Json.object("ok", true);
        }
        throw new Failure(404, "Yorum bulunamadı.");
    }

    /** {} → {items: [{kind like|comment, actorName, text, postTitle, postKey, createdAtMs}]}: others' on my posts, newest first. */
    private synchronized Object notifications(Call call) throws Failure {
        String uid = call.uid();
        List<Map<String, Object>> items = new ArrayList<>();
        for (Post post : posts) {
            if (!post.owner.equals(uid)) continue;
            for (Map.Entry<String, Long> like : post.likes.entrySet()) {
                if (!like.getKey().equals(uid)) items.add(notice("like", like.getKey(), "", post, like.getValue()));
            }
            for (Map<String, Object> comment : post.comments) {
                if (!uid.equals(comment.get("uid"))) {
                    items.add(notice("comment", (String) comment.get("uid"), (String) comment.get("text"), post, (Long) comment.get("at")));
                }
            }
        }
        items.sort((a, b) -> Long.compare((Long) b.get("createdAtMs"), (Long) a.get("createdAtMs")));
        return Json.object("items", items);
    }

    private Map<String, Object> notice(String kind, String actor, String text, Post post, long at) throws Failure {
        Object name = Friends.field(server, "publicProfiles/" + actor, "username");
        Map<String, Object> item = Json.object("kind", kind, "text", text, "postTitle", post.title(),
                "postKey", "post:" + post.id, "createdAtMs", at);
        if (name != null) item.put("actorName", name);
        return item;
    }

    /** The post by key, if the caller and its owner have not blocked each other. */
    private Post open(String uid, String key) throws Failure {
        Post post = post(key(key));
        if (Friends.blocked(server, uid, post.owner)) throw refused();
        return post;
    }

    private static String key(String key) {
        return key.startsWith("post:") ? key.substring(5) : key;
    }

    private Post post(String id) throws Failure {
        for (Post post : posts) if (post.id.equals(id)) return post;
        throw new Failure(404, "Paylaşım bulunamadı.");
    }

    private static int number(Call call, String key, int fallback) {
        Object value = call.body.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    private static Failure refused() {
        return new Failure(403, "Bu işleme erişim yetkin yok.");
    }
}
