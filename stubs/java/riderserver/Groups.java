// Server replacement for RiderChat's backend (runs on loopback; see README): social groups (SocialApi group actions, group-notify, access rules).
package riderserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import riderserver.RiderServer.Call;
import riderserver.RiderServer.Failure;

/**
 * Groups live in socialGroups/{20 alnum} {name, ownerId, admins[], members[], invited[], createdAt}
 * and are written here only (an admin may change photoBase64); their messages, votes and read
 * pointers are the members' own, each message's senderUid its writer. The actions of
 * /api/oracle/token: groupCreate, groupRespond, groupInvite, groupSeen, groupRemove, groupLeave,
 * groupDelete; chat-api group-notify tells the other members of a new message (push relay).
 */
final class Groups {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** A field value standing for the server time. */
    static final Object NOW = new Object();
    private final RiderServer server;

    Groups(RiderServer server) {
        this.server = server;
    }

    void register(Map<String, RiderServer.Route> routes) {
        server.social.actions.put("groupCreate", this::create);
        server.social.actions.put("groupRespond", this::respond);
        server.social.actions.put("groupInvite", this::invite);
        server.social.actions.put("groupSeen", this::seen);
        server.social.actions.put("groupRemove", this::remove);
        server.social.actions.put("groupLeave", this::leave);
        server.social.actions.put("groupDelete", this::delete);
        routes.put(RiderServer.DATA + "group-notify", this::groupNotify);
        server.documents.writeRules.add(this::checkWrite);
        server.documents.readRules.add((uid, path) -> {
            String[] parts = path.split("/");
            if (parts[0].equals("socialGroups") && parts.length > 2 && !member(uid, parts[1]) && !server.superAdmin(uid)) {
                throw new Failure(403, "Bu gruba üye değilsin.");
            }
        });
    }

    /** {title 3–40, members[friends]} → {groupId}: the creator owns it, the chosen friends are invited. */
    private synchronized Object create(Call call) throws Failure {
        String uid = call.uid();
        String title = call.text("title").trim();
        if (title.length() < 3 || title.length() > 40) throw new Failure(400, "Grup adı 3-40 karakter olmalı");
        List<Object> invited = new ArrayList<>();
        Object chosen = call.body.get("members");
        if (chosen != null) for (Object friend : (List<?>) chosen) {
            checkInvitable(uid, String.valueOf(friend));
            if (!invited.contains(friend)) invited.add(friend);
        }
        String groupId = id();
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("name", title);
        group.put("ownerId", uid);
        group.put("admins", List.of(uid));
        group.put("members", List.of(uid));
        group.put("invited", invited);
        group.put("createdAt", NOW);
        commit(write("socialGroups/" + groupId, "set", group),
                system(groupId, name(uid) + " grubu oluşturdu: " + title));
        for (Object friend : invited) push("group_invite", uid, (String) friend, groupId, null);
        return Json.object("groupId", groupId);
    }

    /** {groupId, accept}: an invitation taken (invited → members) or turned down. */
    private synchronized Object respond(Call call) throws Failure {
        String uid = call.uid();
        String groupId = call.text("groupId");
        Map<String, Object> group = group(groupId);
        List<Object> invited = list(group, "invited");
        if (!invited.remove(uid)) throw new Failure(404, "Davet bulunamadı.");
        Map<String, Object> fields = Json.object("invited", invited);
        if (call.flag("accept")) {
            List<Object> members = list(group, "members");
            if (!members.contains(uid)) members.add(uid);
            fields.put("members", members);
        }
        commit(write("socialGroups/" + groupId, "update", fields));
        return Json.object();
    }

    /** {groupId, targetUid}: an admin invites a friend who blocks neither way. */
    private synchronized Object invite(Call call) throws Failure {
        String uid = call.uid();
        String groupId = call.text("groupId");
        String target = call.text("targetUid");
        Map<String, Object> group = group(groupId);
        admin(uid, group);
        checkInvitable(uid, target);
        List<Object> invited = list(group, "invited");
        if (list(group, "members").contains(target)) throw new Failure(409, "Bu kişi zaten grupta.");
        if (!invited.contains(target)) invited.add(target);
        commit(write("socialGroups/" + groupId, "update", Json.object("invited", invited)));
        push("group_invite", uid, target, groupId, null);
        return Json.object();
    }

    /** {groupId, ids ≤20}: a member saw these messages of others; kept in each message's seenBy/{uid}. */
    private synchronized Object seen(Call call) throws Failure {
        String uid = call.uid();
        String groupId = call.text("groupId");
        Object ids = call.body.get("ids");
        if (!(ids instanceof List) || ((List<?>) ids).size() > 20) throw new Failure(400, "Geçersiz istek.");
        if (!list(group(groupId), "members").contains(uid)) throw new Failure(403, "Bu gruba üye değilsin.");
        List<Object> writes = new ArrayList<>();
        for (Object id : (List<?>) ids) {
            String path = "socialGroups/" + groupId + "/messages/" + id;
            Map<String, Object> message = String.valueOf(id).matches("[A-Za-z0-9]{20}") ? read(path) : null;
            if (message != null && !uid.equals(message.get("senderUid"))) {
                writes.add(write(path + "/seenBy/" + uid, "set", Json.object("seenAt", NOW)));
            }
        }
        if (!writes.isEmpty()) commit(writes.toArray());
        return Json.object();
    }

    /** {groupId, targetUid}: an admin takes a member (or an invitation) out; never the owner. */
    private synchronized Object remove(Call call) throws Failure {
        String uid = call.uid();
        String groupId = call.text("groupId");
        String target = call.text("targetUid");
        Map<String, Object> group = group(groupId);
        admin(uid, group);
        if (target.equals(group.get("ownerId"))) throw new Failure(403, "Grup sahibi gruptan çıkarılamaz.");
        List<Object> members = list(group, "members"), admins = list(group, "admins"), invited = list(group, "invited");
        if (!members.remove(target) & !invited.remove(target)) throw new Failure(404, "Bu kişi grupta değil.");
        admins.remove(target);
        commit(write("socialGroups/" + groupId, "update", Json.object("members", members, "admins", admins, "invited", invited)));
        return Json.object();
    }

    /** {groupId}: a member leaves; the owner's group passes to an admin (else a member); an empty group goes. */
    private synchronized Object leave(Call call) throws Failure {
        String uid = call.uid();
        String groupId = call.text("groupId");
        Map<String, Object> group = group(groupId);
        List<Object> members = list(group, "members"), admins = list(group, "admins");
        if (!members.remove(uid)) throw new Failure(403, "Bu gruba üye değilsin.");
        admins.remove(uid);
        if (members.isEmpty()) {
            erase(groupId);
            return Json.object();
        }
        Map<String, Object> fields = Json.object("members", members, "admins", admins);
        if (uid.equals(group.get("ownerId"))) {
            Object heir = admins.isEmpty() ? members.get(0) : admins.get(0);
            if (!admins.contains(heir)) admins.add(heir);
            fields.put("ownerId", heir);
        }
        commit(write("socialGroups/" + groupId, "update", fields),
                system(groupId, name(uid) + " gruptan ayrıldı."));
        return Json.object();
    }

    /** {groupId}: the owner or a super admin removes the group and everything under it. */
    private synchronized Object delete(Call call) throws Failure {
        String uid = call.uid();
        String groupId = call.text("groupId");
        Map<String, Object> group = group(groupId);
        if (!uid.equals(group.get("ownerId")) && !server.superAdmin(uid)) {
            throw new Failure(403, "Grubu yalnızca grup sahibi silebilir.");
        }
        erase(groupId);
        return Json.object();
    }

    /** {scope "socialGroups/<id>/messages", id}: the sender's new message reaches the other members (group_message); 204. */
    private synchronized Object groupNotify(Call call) throws Failure {
        String uid = call.uid();
        String scope = call.text("scope");
        String[] parts = scope.split("/");
        if (parts.length != 3 || !parts[0].equals("socialGroups") || !parts[2].equals("messages")) {
            throw new Failure(400, "Geçersiz istek.");
        }
        Map<String, Object> group = group(parts[1]);
        Map<String, Object> message = call.text("id").matches("[A-Za-z0-9]{20}") ? read(scope + "/" + call.text("id")) : null;
        if (message == null) throw new Failure(404, "Mesaj bulunamadı.");
        if (!uid.equals(message.get("senderUid")) || !list(group, "members").contains(uid)) {
            throw new Failure(403, "Bu mesaj için bildirim gönderemezsin.");
        }
        for (Object member : list(group, "members")) {
            if (!uid.equals(member)) push("group_message", uid, (String) member, call.text("id"), scope);
        }
        return null;
    }

    /**
     * A user's writes under socialGroups: the group document itself only for an admin's new
     * photoBase64; below it, members only, a new senderUid being the writer's own and a message of
     * someone else deleted only by an admin.
     */
    private void checkWrite(String uid, String path, Object old, Object data) throws Failure {
        String[] parts = path.split("/");
        if (!parts[0].equals("socialGroups")) return;
        Map<String, Object> group = read("socialGroups/" + parts[1]);
        if (parts.length == 2) {
            Map<String, Object> before = old == null ? null : plainFields(old), after = data == null ? null : plainFields(data);
            if (before == null || after == null) throw new Failure(403, "Grubu yalnızca sunucu değiştirir.");
            before.remove("photoBase64");
            after.remove("photoBase64");
            if (!before.equals(after)) throw new Failure(403, "Grubu yalnızca sunucu değiştirir.");
            admin(uid, group);
            return;
        }
        if (group == null || !list(group, "members").contains(uid)) throw new Failure(403, "Bu gruba üye değilsin.");
        Object sender = data == null ? null : plainFields(data).get("senderUid");
        Object oldSender = old == null ? null : plainFields(old).get("senderUid");
        if (sender != null && !sender.equals(uid) && !sender.equals(oldSender)) {
            throw new Failure(403, "Mesaj yalnızca kendi adına yazılır.");
        }
        if (data == null && oldSender != null && !oldSender.equals(uid)) admin(uid, group);
    }

    private boolean member(String uid, String groupId) throws Failure {
        Map<String, Object> group = read("socialGroups/" + groupId);
        return group != null && list(group, "members").contains(uid);
    }

    private void admin(String uid, Map<String, Object> group) throws Failure {
        if (!uid.equals(group.get("ownerId")) && !list(group, "admins").contains(uid) && !server.superAdmin(uid)) {
            throw new Failure(403, "Bunu yalnızca grup yöneticileri yapabilir.");
        }
    }

    /** Friends only, and no block either way. */
    private void checkInvitable(String uid, String friend) throws Failure {
        if (!friend.matches("[A-Za-z0-9_-]{1,128}") || friend.equals(uid)) throw new Failure(400, "Geçersiz kişi.");
        String pair = uid.compareTo(friend) < 0 ? uid + "_" + friend : friend + "_" + uid;
        if (read("friendships/" + pair) == null) throw new Failure(403, "Yalnızca arkadaşlarını gruba davet edebilirsin.");
        if (read("blocks/" + uid + "/people/" + friend) != null || read("blocks/" + friend + "/people/" + uid) != null) {
            throw new Failure(403, "Bu kişiyi gruba davet edemezsin.");
        }
    }

    private Map<String, Object> group(String groupId) throws Failure {
        Map<String, Object> group = groupId.matches("[A-Za-z0-9]{20}") ? read("socialGroups/" + groupId) : null;
        if (group == null) throw new Failure(404, "Bu grup artık mevcut değil.");
        return group;
    }

    private void erase(String groupId) throws Failure {
        List<Object> writes = new ArrayList<>();
        for (String path : server.documents.under("socialGroups/" + groupId)) writes.add(Json.object("path", path, "op", "delete"));
        writes.add(Json.object("path", "socialGroups/" + groupId, "op", "delete"));
        commit(writes.toArray());
    }

    private Object system(String groupId, String text) {
        return write("socialGroups/" + groupId + "/messages/" + id(), "set", Json.object("type", "system", "text", text, "createdAt", NOW));
    }

    private String name(String uid) throws Failure {
        Map<String, Object> profile = read("publicProfiles/" + uid);
        return profile != null && profile.get("username") != null ? String.valueOf(profile.get("username")) : "RiderChat";
    }

    /** A push for the relay to deliver (kind, the recipient, the target id and the chat scope). */
    private void push(String kind, String sender, String recipient, String targetId, String scope) {
        Map<String, Object> event = Json.object("kind", kind, "targetUid", recipient, "id", targetId, "senderUid", sender);
        if (scope != null) event.put("scope", scope);
        server.notify.events.add(event);
        server.notify.send(recipient, sender, Json.object("kind", kind, "targetId", targetId, "scope", scope, "groupId", scope == null ? targetId : scope.split("/")[1]));
    }

    static String id() {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return id.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> doc, String field) {
        Object value = doc.get(field);
        return value instanceof List ? new ArrayList<>((List<Object>) value) : new ArrayList<>();
    }

    // ---- plain values to and from the documents' wire form (shared with Statuses) ----

    private Map<String, Object> read(String path) throws Failure {
        return read(server.documents, path);
    }

    private void commit(Object... writes) throws Failure {
        commit(server.documents, writes);
    }

    /** The document's fields as plain values (maps and lists unwrapped, times as ms), or null. */
    static Map<String, Object> read(Documents documents, String path) throws Failure {
        Map<?, ?> record = (Map<?, ?>) documents.get(path).get("record");
        return record == null ? null : plainFields(record.get("body"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> plainFields(Object body) {
        return (Map<String, Object>) plain(body);
    }

    static Object plain(Object pair) {
        Object value = ((List<?>) pair).get(1);
        if (value instanceof Map) {
            Map<String, Object> output = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> output.put((String) key, plain(item)));
            return output;
        }
        if (value instanceof List) {
            List<Object> output = new ArrayList<>();
            for (Object item : (List<?>) value) output.add(plain(item));
            return output;
        }
        return value;
    }

    /** Maps, lists, NOW (server time), Date (a time) and plain values in wire form. */
    static Object wire(Object value) {
        if (value == NOW) return List.of("now", "");
        if (value instanceof Date) return List.of("t", ((Date) value).getTime());
        if (value instanceof Map) {
            Map<String, Object> output = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> output.put((String) key, wire(item)));
            return List.of("m", output);
        }
        if (value instanceof List) {
            List<Object> output = new ArrayList<>();
            for (Object item : (List<?>) value) output.add(wire(item));
            return List.of("a", output);
        }
        return Arrays.asList("v", value);
    }

    static Map<String, Object> write(String path, String op, Map<String, Object> fields) {
        return Json.object("path", path, "op", op, "data", wire(fields));
    }

    static void commit(Documents documents, Object... writes) throws Failure {
        documents.commit(Json.object("writes", List.of(writes)));
    }
}
