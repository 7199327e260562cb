package com.obtalor.riderchat;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The list of direct chats: one row per friend conversation (and per chat with a friend who
 * deleted the account) with its last message, newest first, unread ones marked. It fills the inbox
 * page's RecyclerView (with the accepted message requests after it), the friend picker of the
 * new-message panel, or, on the home page, a LinearLayout with the latest few rows.
 */
final class RiderInbox {
    /** Profiles seen this session by uid: name, photo thumbnail, rider id. */
    private static final Map<String, String[]> PROFILES = new HashMap<>();
    private final MainActivity host;
    private final LinearLayout box;
    private final EditText search;
    private final boolean inbox, picker;
    private final int limit;
    private final Map<String, Chat> chats = new HashMap<>();
    private final List<Chat> shown = new ArrayList<>();
    private final Rows rows = new Rows();
    private OracleDatabase.ListenerRegistration friendships, deletedChats;
    /** Peers whose accounts were deleted; their chats stay, read-only. */
    private final Set<String> deleted = new HashSet<>();
    private Runnable popupClose;
    private int filter, acceptedRows;
    private boolean open, loaded, failed;

    /** One friend conversation and the listeners on its last message and on my read mark. */
    private static final class Chat {
        String uid, text, sender;
        Timestamp at, readThrough;
        OracleDatabase.ListenerRegistration last, read;

        boolean unread() {
            return sender != null && sender.equals(uid) && at != null
                    && (readThrough == null || at.compareTo(readThrough) > 0);
        }
    }

    RiderInbox(MainActivity host, RecyclerView list, EditText search, RiderMessageRequests.AcceptedAdapter accepted) {
        this(host, null, list, search, accepted, 0);
    }

    RiderInbox(MainActivity host, RecyclerView list, EditText search) {
        this(host, null, list, search, null, 0);
    }

    RiderInbox(MainActivity host, LinearLayout box, RecyclerView list, EditText search,
               RiderMessageRequests.AcceptedAdapter accepted, int limit) {
        this.host = host;
        this.box = box;
        this.search = search;
        this.limit = limit;
        inbox = accepted != null;
        picker = box == null && accepted == null;
        if (list != null) {
            list.setLayoutManager(new LinearLayoutManager(host));
            list.setAdapter(inbox ? new ConcatAdapter(rows, accepted) : rows);
        }
        if (search != null) host.watchDesignSearch(search, this::render);
    }

    static void clearCaches() {
        PROFILES.clear();
    }

    /** 0 shows every chat, 1 only unread ones. */
    void filter(int value) {
        filter = value;
        render();
    }

    void acceptedCount(int count) {
        acceptedRows = count;
        render();
    }

    void setPopupClose(Runnable close) {
        popupClose = close;
    }

    void open() {
        String me = host.myUid();
        if (me == null || open) return;
        open = true;
        render();
        host.observeScreen(this::close);
        friendships = host.database().collection("friendships").whereArrayContains("members", me)
                .addSnapshotListener((snapshot, error) -> {
                    if (!open) return;
                    failed = error != null || snapshot == null;
                    if (failed) { render(); return; }
                    Set<String> friends = new HashSet<>();
                    for (OracleDatabase.DocumentSnapshot friendship : snapshot.getDocuments()) {
                        Object members = friendship.get("members");
                        if (members instanceof List) for (Object member : (List<?>) members) {
                            if (member instanceof String && !me.equals(member)) friends.add((String) member);
                        }
                    }
                    for (String gone : new ArrayList<>(chats.keySet())) {
                        if (!friends.contains(gone) && !deleted.contains(gone)) stop(chats.remove(gone));
                    }
                    for (String friend : friends) if (!chats.containsKey(friend)) watch(me, friend);
                    loaded = true;
                    render();
                });
        if (picker) return;
        deletedChats = host.database().collection("directMessages").whereArrayContains("members", me)
                .addSnapshotListener((snapshot, error) -> {
                    if (!open || snapshot == null) return;
                    for (OracleDatabase.DocumentSnapshot chat : snapshot.getDocuments()) {
                        String peer = chat.getString("deletedUid");
                        if (peer == null || !deleted.add(peer)) continue;
                        PROFILES.put(peer, new String[]{RiderLanguage.t("Silinmiş Kullanıcı"), null, ""});
                        if (!chats.containsKey(peer)) watch(me, peer);
                    }
                    render();
                });
    }

    void close() {
        open = false;
        if (friendships != null) friendships.remove();
        if (deletedChats != null) deletedChats.remove();
        friendships = deletedChats = null;
        deleted.clear();
        for (Chat chat : chats.values()) stop(chat);
        chats.clear();
    }

    private void watch(String me, String friend) {
        Chat chat = new Chat();
        chat.uid = friend;
        chats.put(friend, chat);
        profile(host, friend, this::render);
        if (picker) return;
        OracleDatabase.DocumentReference conversation = host.database().collection("directMessages")
                .document(MainActivity.pairId(me, friend));
        chat.last = conversation.collection("messages").orderBy("createdAt", OracleDatabase.Query.Direction.DESCENDING)
                .limit(1L).addSnapshotListener((snapshot, error) -> {
                    if (!open || snapshot == null || snapshot.isEmpty()) return;
                    OracleDatabase.DocumentSnapshot message = snapshot.getDocuments().get(0);
                    chat.sender = message.getString("senderUid");
                    chat.at = message.getTimestamp("createdAt");
                    String text = message.getString("text");
                    chat.text = text == null ? DirectChatMedia.label(message.getString("type")) : text;
                    render();
                });
        chat.read = conversation.collection("readStates").document(me).addSnapshotListener((state, error) -> {
            if (!open || state == null) return;
            chat.readThrough = state.getTimestamp("through");
            render();
        });
    }

    private static void stop(Chat chat) {
        if (chat.last != null) chat.last.remove();
        if (chat.read != null) chat.read.remove();
    }

    /** Loads a profile once per session into PROFILES, then runs loaded. */
    static void profile(MainActivity host, String uid, Runnable loaded) {
        if (PROFILES.containsKey(uid)) return;
        PROFILES.put(uid, new String[]{RiderLanguage.t("RiderChat üyesi"), null, ""});
        host.database().collection("publicProfiles").document(uid).getForDisplay().addOnSuccessListener(profile -> {
            String name = profile.getString("username");
            String riderId = profile.getString("riderId");
            PROFILES.put(uid, new String[]{name == null || name.trim().isEmpty() ? RiderLanguage.t("RiderChat üyesi") : name,
                    profile.getString("photoBase64"), riderId == null ? "" : riderId.toLowerCase(Locale.ROOT)});
            loaded.run();
        });
    }

    static String name(String uid) {
        String[] profile = PROFILES.get(uid);
        return profile == null ? RiderLanguage.t("RiderChat üyesi") : profile[0];
    }

    private void render() {
        if (!open) return;
        String query = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (query.startsWith("@")) query = query.substring(1);
        shown.clear();
        for (Chat chat : chats.values()) {
            if (!picker && chat.at == null || filter == 1 && !chat.unread()) continue;
            String[] profile = PROFILES.get(chat.uid);
            if (!query.isEmpty() && (profile == null || !profile[0].toLowerCase(Locale.ROOT).contains(query)
                    && !profile[2].contains(query))) continue;
            shown.add(chat);
        }
        if (picker) shown.sort((a, b) -> name(a.uid).compareToIgnoreCase(name(b.uid)));
        else shown.sort((a, b) -> b.at.compareTo(a.at));
        if (limit > 0 && shown.size() > limit) shown.subList(limit, shown.size()).clear();
        if (box == null) { rows.notifyDataSetChanged(); return; }
        box.removeAllViews();
        for (Chat chat : shown) box.addView(row(chat), rowParams());
        if (shown.isEmpty()) box.addView(note(emptyText()));
    }

    private String emptyText() {
        if (failed) return RiderLanguage.t("Sohbetler yüklenemedi.");
        if (!loaded) return RiderLanguage.t("Sohbetler yükleniyor…");
        if (filter == 1) return RiderLanguage.t("Bu filtrede kayıt yok.");
        if (picker) return RiderLanguage.t("Henüz arkadaşın yok.");
        return inbox && acceptedRows > 0 ? null : RiderLanguage.t("Henüz mesaj yok. Yeni mesaj oluşturabilirsin.");
    }

    private View row(Chat chat) {
        String time = chat.at == null ? null : new SimpleDateFormat(
                System.currentTimeMillis() - chat.at.toDate().getTime() < 86_400_000L ? "HH:mm" : "dd.MM",
                Locale.getDefault()).format(chat.at.toDate());
        return chatRow(host, chat.uid, name(chat.uid), picker ? null : chat.text, time, chat.unread(), () -> {
            if (popupClose != null) popupClose.run();
            host.showDirectMessages(chat.uid);
        });
    }

    private LinearLayout.LayoutParams rowParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = host.dp(6);
        return params;
    }

    private TextView note(String text) {
        TextView note = host.polishedText(text, 13, host.currentTheme().muted, false);
        note.setGravity(Gravity.CENTER);
        note.setPadding(host.dp(8), host.dp(18), host.dp(8), host.dp(18));
        return note;
    }

    /** A chat row: avatar with status ring, name and time, last message, unread dot. */
    static View chatRow(MainActivity host, String uid, String title, String preview, String time,
                        boolean unread, Runnable open) {
        RiderStyle.Theme t = host.currentTheme();
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(host.dp(8), host.dp(7), host.dp(10), host.dp(7));
        row.setBackground(RiderStyle.outlined(host, t.surface, 16));
        ImageView avatar = new ImageView(host);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(RiderStyle.rounded(host, t.accentSoft, 22));
        avatar.setClipToOutline(true);
        host.setFriendAvatarPlaceholder(avatar, title);
        String[] profile = PROFILES.get(uid);
        if (profile != null && profile[1] != null) RiderAvatarThumbnails.bind(avatar, profile[1]);
        row.addView(host.statusAvatar(avatar, 42, uid, title, open), new LinearLayout.LayoutParams(host.dp(46), host.dp(46)));
        LinearLayout texts = host.column(0, 0);
        LinearLayout top = new LinearLayout(host);
        TextView name = host.polishedText(title, 15, t.ink, true);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        if (time != null) top.addView(host.polishedText(time, 11, unread ? t.accent : t.muted, unread));
        texts.addView(top);
        if (preview != null) {
            TextView last = host.polishedText(preview, 13, unread ? t.ink : t.muted, unread);
            last.setSingleLine(true);
            last.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(last);
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(host.dp(10));
        row.addView(texts, textParams);
        if (unread) {
            View dot = new View(host);
            dot.setBackground(RiderStyle.rounded(host, t.accent, 5));
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(host.dp(10), host.dp(10));
            dotParams.setMarginStart(host.dp(8));
            row.addView(dot, dotParams);
        }
        row.setContentDescription(RiderLanguage.t("Özel mesaj, ") + title);
        row.setOnClickListener(v -> open.run());
        return row;
    }

    /** The page's rows: on the inbox a filter header first, then chats or one note. */
    /** A list row's holder: an empty frame, 6 dp apart, that onBindViewHolder fills. */
    static RecyclerView.ViewHolder frameHolder(MainActivity host) {
        FrameLayout frame = new FrameLayout(host);
        frame.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        frame.setPadding(0, 0, 0, host.dp(6));
        return new RecyclerView.ViewHolder(frame) {};
    }

    private final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemCount() {
            int header = inbox ? 1 : 0;
            return header + (shown.isEmpty() ? (emptyText() == null ? 0 : 1) : shown.size());
        }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return frameHolder(host);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FrameLayout frame = (FrameLayout) holder.itemView;
            frame.removeAllViews();
            int index = position - (inbox ? 1 : 0);
            frame.addView(index < 0 ? header() : shown.isEmpty() ? note(emptyText()) : row(shown.get(index)));
        }
    }

    private View header() {
        LinearLayout tabs = new LinearLayout(host);
        tabs.setBackground(RiderStyle.rounded(host, host.currentTheme().control, 12));
        int pad = host.dp(3);
        tabs.setPadding(pad, pad, pad, pad);
        String[] labels = {"Tümü", "Okunmamış"};
        for (int i = 0; i < labels.length; i++) {
            int value = i;
            LinearLayout tab = host.compactTab(labels[i], () -> filter(value));
            host.styleInboxTab(tab, i == filter);
            tabs.addView(tab, new LinearLayout.LayoutParams(0, host.dp(34), 1f));
        }
        return tabs;
    }

    /** The home strip of friends online now; each opens its chat. */
    static final class OnlineFriends {
        private final MainActivity host;
        private final LinearLayout row;
        private final Map<String, Long> onlineUntil = new HashMap<>();
        private final Map<String, OracleDatabase.ListenerRegistration> sessions = new HashMap<>();

        OnlineFriends(MainActivity host, LinearLayout row) {
            this.host = host;
            this.row = row;
        }

        void open() {
            String me = host.myUid();
            if (me == null) return;
            int version = host.currentScreenVersion();
            OracleDatabase.ListenerRegistration friends = host.database().collection("friendships")
                    .whereArrayContains("members", me).addSnapshotListener((snapshot, error) -> {
                        if (!host.onScreen(version) || snapshot == null) return;
                        Set<String> uids = new HashSet<>();
                        for (OracleDatabase.DocumentSnapshot friendship : snapshot.getDocuments()) {
                            Object members = friendship.get("members");
                            if (members instanceof List) for (Object member : (List<?>) members) {
                                if (member instanceof String && !me.equals(member)) uids.add((String) member);
                            }
                        }
                        for (String gone : new ArrayList<>(sessions.keySet())) {
                            if (uids.contains(gone)) continue;
                            sessions.remove(gone).remove();
                            onlineUntil.remove(gone);
                        }
                        for (String uid : uids) {
                            if (sessions.containsKey(uid)) continue;
                            profile(host, uid, this::draw);
                            sessions.put(uid, host.latestFriendSessions(uid).addSnapshotListener((state, stateError) -> {
                                if (!host.onScreen(version)) return;
                                onlineUntil.put(uid, host.friendOnlineUntil(stateError == null ? state : null));
                                draw();
                            }));
                        }
                        draw();
                    });
            host.observeScreen(() -> {
                friends.remove();
                for (OracleDatabase.ListenerRegistration session : sessions.values()) session.remove();
                sessions.clear();
            });
            // Presence lapses without a new snapshot, so the strip is redrawn every 30 s.
            Runnable[] tick = new Runnable[1];
            tick[0] = () -> {
                if (!host.onScreen(version)) return;
                draw();
                row.postDelayed(tick[0], 30_000L);
            };
            row.postDelayed(tick[0], 30_000L);
            draw();
        }

        private void draw() {
            RiderStyle.Theme t = host.currentTheme();
            row.removeAllViews();
            long now = System.currentTimeMillis();
            List<String> online = new ArrayList<>();
            for (Map.Entry<String, Long> entry : onlineUntil.entrySet()) if (entry.getValue() > now) online.add(entry.getKey());
            online.sort((a, b) -> name(a).compareToIgnoreCase(name(b)));
            for (String uid : online) {
                LinearLayout chip = host.column(4, 0);
                chip.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView avatar = new ImageView(host);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatar.setClipToOutline(true);
                avatar.setBackground(RiderStyle.rounded(host, t.accentSoft, 24));
                host.setFriendAvatarPlaceholder(avatar, name(uid));
                String[] profile = PROFILES.get(uid);
                if (profile != null && profile[1] != null) RiderAvatarThumbnails.bind(avatar, profile[1]);
                chip.addView(host.statusAvatar(avatar, 46, uid, name(uid), () -> host.showDirectMessages(uid)),
                        new LinearLayout.LayoutParams(host.dp(50), host.dp(50)));
                TextView label = host.polishedText(name(uid), 11, t.ink, false);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setMaxWidth(host.dp(64));
                chip.addView(label);
                chip.setOnClickListener(v -> host.showDirectMessages(uid));
                row.addView(chip);
            }
            if (online.isEmpty()) row.addView(host.polishedText(RiderLanguage.t("Şu anda çevrimiçi arkadaş yok."), 13, t.muted, false));
        }
    }
}
