/*
 * Adds premium styling and media features to the chat activity: per-room themes painted onto room
 * list cards and the open room screen, a user photo gallery with a garage card, reactions, sharing
 * and reordering, saved profile-design collections, a room identity editor and synthesized entry
 * sounds. Almost every feature sends a JSON action to one endpoint through request, which drops
 * replies once the activity is ending or the signed-in user has changed. Room looks flow through a
 * 32-entry recently-used cache shared by list cards and the room screen. List-card fetches wait
 * until the card is actually visible and run at most two at a time. Image picking spans two calls:
 * pick or the garage editor starts the picker and stores pending state, and onActivityResult must
 * be forwarded here to decode, compress and upload the result.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Base64;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background threads are started only for image decoding and compression, share-file writing,
 * profile-photo preparation and sound synthesis; they hand their results back through
 * runOnUiThread.
 */
final class RiderPremiumExtras {
    /**
     * Single endpoint for every action built with args here, except the premium status check in
     * requirePremium and the profile read in openPresets, which use RiderPremiumApi's own request
     * paths.
     */
    private static final String ENDPOINT = "https://premium.example/api/oracle/status/data/premium-extras";
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to tell
     * gallery uploads, room cover crops and garage photos apart.
     */
    private static final int PICK_GALLERY = 9827, PICK_ROOM_COVER = 9828, PICK_GARAGE_PHOTO = 8303;
    /**
     * Reaction choices shown as buttons under each photo in the viewer, in this order; the emoji
     * string itself is sent as the reaction value.
     */
    private static final String[] EMOJIS = {"❤️", "🔥", "😍", "👏", "💎", "🏍️"};
    /**
     * Room theme ids sent to the server; LABELS holds the display names at the same indices, so
     * both arrays must keep equal length and order.
     */
    private static final String[] STYLES = {"rider", "cyber", "black-gold", "galaxy", "minimal", "diamond", "emerald", "gold", "ruby"};
    private static final String[] LABELS = {"Rider", "Cyber", "Black Gold", "Galaxy", "Minimal", "Elmas", "Zümrüt", "Gold", "Yakut"};
    /**
     * Cover pattern ids, index-aligned with COVER_LABELS in the same way as STYLES and LABELS.
     */
    private static final String[] COVER = {"none", "rider", "galaxy", "gold", "emerald", "ruby"};
    private static final String[] COVER_LABELS = {"Sade", "Rider", "Galaksi", "Altın", "Zümrüt", "Yakut"};
    /**
     * Entry sound ids understood by previewEntrySound; SOUND_LABELS is index-aligned, and openRoom
     * passes a six-entry icon array, so adding a sound means changing all three together.
     */
    private static final String[] SOUNDS = {"chime", "soft", "crystal", "turbo", "chord", "laser"};
    private static final String[] SOUND_LABELS = {"Çan", "Yumuşak", "Kristal", "Turbo", "Akort", "Lazer"};
    /**
     * host supplies the theme, user id, dialogs and screen state; proCollections adds its own
     * gallery section and gets the first claim on activity results.
     */
    private final MainActivity host; private final RiderProCollections proCollections;
    /**
     * activeStyle and activePattern record what applyLook last painted onto the bound room screen,
     * with an empty style meaning the original backgrounds; pendingUid carries the gallery owner
     * across the picker round trip; visibleRoomId is the room last passed to bindRoom.
     */
    private String activeStyle = "", activePattern = "none", pendingUid, pendingRoomCoverId, visibleRoomId;
    /**
     * Cache of room looks keyed by "uid:roomId", kept in access order so reads count as use; once
     * a put makes it exceed 32 entries the least recently used one is evicted.
     */
    private final LinkedHashMap<String, RoomLook> roomLooks =
            new LinkedHashMap<String, RoomLook>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, RoomLook> eldest) {
                    return size() > 32;
                }
            };
    /**
     * Visible list cards waiting for a room-get request; styleListCard adds only while fewer than
     * 32 are waiting, and pumpListLooks drains it.
     */
    private final ArrayDeque<ListLook> listLooks = new ArrayDeque<>();
    /**
     * Number of list-look requests in flight, kept at most 2 by pumpListLooks and decremented in
     * each reply.
     */
    private int listLookRequests;
    /**
     * Incremented by every loadRoom; a reply captured with an older value belongs to a superseded
     * load and is ignored.
     */
    private long roomViewGeneration;
    /**
     * Room screen views are held weakly, so this object, which lives as long as the activity, does
     * not keep a closed room screen alive.
     */
    private WeakReference<View> roomScreen;
    private WeakReference<LinearLayout> roomPeople;
    private WeakReference<LinearLayout> roomBottom;
    private WeakReference<LinearLayout> roomControls;
    private WeakReference<ImageView> roomIcon;
    /**
     * Backgrounds captured in bindRoom and put back by applyLook when the style becomes empty.
     */
    private Drawable originalPeople;
    private Drawable originalBottom;
    /**
     * Set while the gallery picker is open and cleared when its result or a launch failure
     * arrives.
     */
    private boolean picking;
    /**
     * Most recent gallery dialog, dismissed before the gallery is reopened after an upload or a
     * new profile photo.
     */
    private Dialog galleryDialog;
    /**
     * Set by the garage editor before it launches the picker; onActivityResult takes it once and
     * clears it, so only the latest editor receives the encoded photo.
     */
    private Consumer<String> garagePhotoCallback;

    /**
     * Hidden flags are stored per signed-in user and per room, so switching accounts does not
     * carry one user's choice over to another.
     */
    private String hideKey(String roomId) { return "hidden:" + host.myUid() + ":" + roomId; }
    private boolean roomHidden(String roomId) { return host.getSharedPreferences("rider_room_identity", host.MODE_PRIVATE).getBoolean(hideKey(roomId), false); }
    /**
     * The boolean is the new hidden state; after storing it the room is refreshed so the cache
     * and, if open, the room screen reflect it right away.
     */
    private void hideRoom(String roomId, boolean ignored) {
        host.getSharedPreferences("rider_room_identity", host.MODE_PRIVATE).edit().putBoolean(hideKey(roomId), ignored).apply();
        refreshRoom(roomId);
    }
    /**
     * Dropping the cached look forces the next list card to refetch; the room screen is reloaded
     * only when this room is the one bound.
     */
    private void refreshRoom(String roomId) {
        roomLooks.remove(host.myUid() + ":" + roomId);
        if (roomId.equals(visibleRoomId)) loadRoom(roomId);
    }

    /**
     * The collections helper is created with the same activity, so both share its lifecycle.
     */
    RiderPremiumExtras(MainActivity host) {
        this.host = host;
        this.proCollections = new RiderProCollections(host);
    }

    /**
     * Style and cover pattern from a room-get reply, plus the elapsedRealtime of the fetch; a look
     * counts as fresh for 120 seconds.
     */
    private record RoomLook(String style, String pattern, long fetched) {}

    /**
     * A null card or look leaves the card untouched, which lets styleListCard call this on a cache
     * miss. An empty style means no identity and gets the plain outlined surface at radius 18.
     */
    private void paintListLook(View card, RoomLook look) {
        if (card == null || look == null) return;
        int radius = 18;
        card.setBackground(look.style.isEmpty() ? RiderStyle.outlined(host, host.currentTheme().surface, radius)
                : RiderRoomAppearance.listPanel(host, host.currentTheme(), look.style, look.pattern, radius));
    }

    /**
     * A queued list-card fetch. The user and screen version at queue time let visibleListLook
     * reject work that outlived an account switch or a screen change, and the card is weak so a
     * recycled or removed view can be collected.
     */
    private record ListLook(String uid, String id, int screen, WeakReference<View> card) {}

    /**
     * True only while the card is still alive, attached, shown and at least partly on screen, and
     * the user, screen version, resumed state, rider mode and hidden flag all still match. It is
     * checked before queueing, before sending and before painting a reply.
     */
    private boolean visibleListLook(ListLook work) {
        View card = work.card.get();
        return card != null && card.isAttachedToWindow() && card.isShown()
                && card.getGlobalVisibleRect(new Rect())
                && Objects.equals(work.uid, host.myUid())
                && host.onScreen(work.screen) && host.isScreenResumed()
                && !host.riderMode && !roomHidden(work.id);
    }

    /**
     * Paints the cached look at once, then fetches a new one only if the cache is missing or older
     * than 120 seconds and the card becomes visible. Rider mode, hidden rooms and a signed-out
     * user leave the card as it is.
     */
    void styleListCard(String roomId, View card) {
        String uid = host.myUid();
        if (uid == null || roomHidden(roomId) || host.riderMode) return;
        String key = uid + ":" + roomId;
        RoomLook cached = roomLooks.get(key);
        // Runs before the freshness check, so a recycled card shows the last known look while a
        // refetch is pending, and nothing changes on a miss.
        paintListLook(card, cached);
        // Example: a look fetched 90,000 ms ago returns here unchanged; at 130,000 ms the code
        // goes on to queue a refetch.
        if (cached != null && SystemClock.elapsedRealtime() - cached.fetched < 120_000L) return;
        ListLook work = new ListLook(uid, roomId, host.currentScreenVersion(), new WeakReference<>(card));
        // Listens to attach, layout and scroll events so the fetch starts only when the card is
        // really on screen; the probe removes itself after its first success or on detach, so one
        // probe never queues the card twice.
        class VisibleProbe implements View.OnAttachStateChangeListener,
                ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
            ViewTreeObserver observer;
            boolean finished;
            /**
             * The observer is checked with isAlive because removing listeners from a dead
             * ViewTreeObserver throws.
             */
            void stop() {
                if (observer != null && observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(this);
                    observer.removeOnScrollChangedListener(this);
                }
                observer = null;
            }
            void probe() {
                // finished guards against the many layout and scroll callbacks that can still
                // arrive after the first successful probe.
                if (finished || !visibleListLook(work)) return;
                finished = true; stop(); card.removeOnAttachStateChangeListener(this);
                // When 32 items are already waiting the work is dropped, not queued; the card
                // keeps its cached paint, and a later bind can try again.
                if (listLooks.size() < 32) { listLooks.add(work); pumpListLooks(); }
            }
            /**
             * Registration happens on attach because a detached view has no window tree to
             * observe; the posted probe covers cards that are already visible and will see no
             * further layout or scroll.
             */
            @Override public void onViewAttachedToWindow(View attached) {
                if (finished) return;
                observer = attached.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(this);
                observer.addOnScrollChangedListener(this);
                attached.post(this::probe);
            }
            /**
             * Detaching ends this probe for good; a rebind calls styleListCard again, which
             * creates a new one.
             */
            @Override public void onViewDetachedFromWindow(View detached) {
                stop(); finished = true; detached.removeOnAttachStateChangeListener(this);
            }
            @Override public void onGlobalLayout() { probe(); }
            @Override public void onScrollChanged() { probe(); }
        }
        VisibleProbe probe = new VisibleProbe();
        card.addOnAttachStateChangeListener(probe);
        // A card that is already attached will get no attach callback, so the handler is called
        // directly.
        if (card.isAttachedToWindow()) probe.onViewAttachedToWindow(card);
    }

    /**
     * Starts queued fetches while fewer than two are in flight. Each reply decrements the counter
     * and calls this again, so the queue keeps draining two at a time until it is empty.
     */
    private void pumpListLooks() {
        while (listLookRequests < 2 && !listLooks.isEmpty()) {
            ListLook work = listLooks.remove();
            // Cards that scrolled away or were recycled since queueing are skipped without using a
            // request slot.
            if (!visibleListLook(work)) continue;
            String key = work.uid + ":" + work.id;
            RoomLook ready = roomLooks.get(key);
            // Another card for the same room may have filled the cache in the meantime; that look
            // is then painted without a request.
            if (ready != null && SystemClock.elapsedRealtime() - ready.fetched < 120_000L) {
                paintListLook(work.card.get(), ready);
                continue;
            }
            listLookRequests++;
            RiderPremiumApi.requestAtEndpoint(ENDPOINT, args("room-get", "roomId", work.id), (data, error) -> {
                listLookRequests--;
                // Failed or empty replies are not cached, so the room is tried again the next time
                // a card for it is styled.
                if (error == null && data != null && visibleListLook(work)) {
                    RoomLook loaded = new RoomLook(data.optString("style"), data.optString("cover", "none"), SystemClock.elapsedRealtime());
                    roomLooks.put(key, loaded);
                    paintListLook(work.card.get(), loaded);
                }
                pumpListLooks();
            });
        }
    }

    /**
     * With no identity the theme's soft accent is used; otherwise the style's control color is
     * moved 18 percent toward its accent.
     */
    int roomControlCircle() {
        if (activeStyle.isEmpty()) return host.theme.accentSoft;
        return RiderUiValues.blend(RiderRoomAppearance.control(activeStyle),
                RiderRoomAppearance.accent(activeStyle), .18f);
    }
    /**
     * Rider mode returns the theme accent even while a room style is active.
     */
    int volumeAccent() {
        return host.riderMode || activeStyle.isEmpty()
                ? host.theme.accent : RiderRoomAppearance.accent(activeStyle);
    }
    int volumeFill() { return host.theme.surface; }

    /**
     * Must be called each time a room screen is built. It replaces all weak view references,
     * captures the untouched backgrounds and clears the active style, so the next applyLook is not
     * skipped as unchanged.
     */
    void bindRoom(String roomId, View screen, LinearLayout people, LinearLayout bottom, LinearLayout controls, ImageView icon) {
        visibleRoomId = roomId;
        roomScreen = new WeakReference<>(screen); roomPeople = new WeakReference<>(people); roomBottom = new WeakReference<>(bottom); roomControls = new WeakReference<>(controls); roomIcon = new WeakReference<>(icon);
        originalPeople = people.getBackground(); originalBottom = bottom.getBackground(); activeStyle = ""; activePattern = "none";
        loadRoom(roomId);
    }

    /**
     * Either clears the look, for a hidden room or in rider mode, or fetches room-get and applies
     * the reply.
     */
    private void loadRoom(String roomId) {
        long generation = ++roomViewGeneration;
        String uid = host.myUid();
        if (roomHidden(roomId) || host.riderMode) {
            applyLook(roomId, "", "none");
            ImageView iconView = roomIcon == null ? null : roomIcon.get();
            // An icon with a non-null tag is left alone; only untagged icons are cleared or given
            // the room image.
            if (iconView != null && iconView.getTag() == null) {
                iconView.setImageDrawable(null); iconView.setVisibility(View.GONE);
            }
            return;
        }
        request(args("room-get", "roomId", roomId), data -> {
            View screen = roomScreen == null ? null : roomScreen.get();
            // The reply is applied only if it is still the newest load, the same screen is
            // attached, this room is both bound and viewed, the user is unchanged, and the room
            // was not hidden or rider mode turned on in the meantime.
            if (generation != roomViewGeneration || screen == null || !screen.isAttachedToWindow()
                    || !roomId.equals(visibleRoomId) || !roomId.equals(host.voiceState.viewedRoomId)
                    || !Objects.equals(uid, host.myUid()) || host.riderMode || roomHidden(roomId)) return;
            String style = data.optString("style"), cover = data.optString("cover", "none");
            // The room-screen reply also refreshes the list cache, so going back to the list shows
            // this look without another request.
            roomLooks.put(uid + ":" + roomId, new RoomLook(style, cover, SystemClock.elapsedRealtime()));
            applyLook(roomId, style, cover);
            ImageView iconView = roomIcon.get();
            if (iconView != null && iconView.getTag() == null) {
                // Sample size 4 decodes at a quarter of each side, e.g. a 1600x900 image becomes
                // 400x225, which is enough for the small icon.
                Bitmap bm = decode(data.optString("image"), 4);
                iconView.setImageBitmap(bm); iconView.setVisibility(bm == null ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Repaints the bound room screen. It changes nothing if the screen is gone or detached, the
     * room is not the viewed one, or a non-empty style is asked for in rider mode; an empty style
     * is still allowed then, so rider mode can clear an identity.
     */
    private void applyLook(String roomId, String style, String pattern) {
        View screen = roomScreen == null ? null : roomScreen.get();
        if (screen == null || !screen.isAttachedToWindow() || !roomId.equals(host.voiceState.viewedRoomId) || (host.riderMode && !style.isEmpty())) return;
        LinearLayout people = roomPeople.get(), bottom = roomBottom.get(), controls = roomControls.get();
        if (people == null || bottom == null || controls == null) return;
        // Repeated replies with the same look skip the redraw and the music reset below.
        if (Objects.equals(activeStyle, style) && Objects.equals(activePattern, pattern)) return;
        activeStyle = style; activePattern = pattern; int radius = 14;
        // Only the people panel gets the cover pattern; the bottom panel always uses pattern
        // "none".
        people.setBackground(style.isEmpty() ? originalPeople : RiderRoomAppearance.listPanel(host, host.theme, style, pattern, radius));
        bottom.setBackground(style.isEmpty() ? originalBottom : RiderRoomAppearance.listPanel(host, host.theme, style, "none", radius));
        // The loop stops one short of the last child, so the final control is never restyled; only
        // Button children are touched.
        for (int child = 0; child < controls.getChildCount() - 1; child++) if (controls.getChildAt(child) instanceof Button) {
            Button button = (Button) controls.getChildAt(child); int minimum = button.getMinimumHeight();
            RiderStyle.button(button, style.isEmpty() ? host.theme.control : RiderUiValues.blend(host.theme.control, RiderRoomAppearance.accent(style), .12f), host.theme.ink);
            // The minimum height is raised to at least 56dp, and a larger existing minimum is
            // kept.
            button.setMinHeight(Math.max(minimum, host.dp(56))); button.invalidate();
        }
        // An empty style resets the music panel; a real style is passed on through
        // applyMusicIdentity, which makes its own checks.
        if (host.roomMusic != null) { if (style.isEmpty()) host.roomMusic.resetRoomIdentity(); else applyMusicIdentity(roomId); }
    }

    /**
     * Can be called again when the music panel appears later; it does nothing unless this room is
     * bound, a style is active and rider mode is off.
     */
    void applyMusicIdentity(String roomId) {
        if (host.riderMode || !roomId.equals(visibleRoomId)
                || host.roomMusic == null || activeStyle.isEmpty()) return;
        host.roomMusic.applyRoomIdentity(activeStyle, activePattern);
    }

    private void space(LinearLayout parent, int dp) { parent.addView(new View(host), new LinearLayout.LayoutParams(1, host.dp(dp))); }
    /**
     * Shared wrapper for ENDPOINT calls. Replies that arrive after the activity starts finishing,
     * or after the signed-in user changed, are dropped; errors go to host.message, and success
     * runs only with non-null data.
     */
    private void request(JSONObject payload, Consumer<JSONObject> success) {
        String uidAtRequest = host.myUid();
        RiderPremiumApi.requestAtEndpoint(ENDPOINT, payload, (data, error) -> {
            if (host.isFinishing() || host.isDestroyed() || !Objects.equals(uidAtRequest, host.myUid())) return;
            if (error != null) host.message(error); else if (data != null) success.accept(data);
        });
    }
    /**
     * Builds {"action": action, key1: value1, ...} from alternating key and value arguments, e.g.
     * args("room-get","roomId","r1") gives action room-get with roomId r1. Keys must be Strings; a
     * failure while filling stops adding and returns what was built so far.
     */
    private static JSONObject args(String action, Object... pairs) {
        JSONObject item = new JSONObject(); try { item.put("action", action); for (int i = 0; i < pairs.length; i += 2) item.put((String)pairs[i], pairs[i + 1]); } catch (Exception ignored) {} return item;
    }
    private LinearLayout sheet(Dialog dialog, String title) {
        return RiderPanels.panel(host, title, dialog::dismiss);
    }
    private void show(Dialog dialog, LinearLayout body) {
        RiderPanels.showPanel(host, dialog, body);
    }
    /**
     * Primary buttons are filled with the accent; others use the surface color with accent text.
     * Labels pass through RiderLanguage.t.
     */
    private Button button(String text, boolean primary, Runnable action) { RiderStyle.Theme t=host.currentTheme(); Button b=host.polishedButton(RiderLanguage.t(text),primary?t.accent:t.surface,primary?t.accent:t.accentSoft,primary?t.onAccent:t.accent,action); b.setTextSize(13); return b; }
    private TextView label(String value,int size) { return host.polishedText(value,size,host.currentTheme().ink,false); }
    /**
     * Two equal-weight 46dp buttons with a 9dp gap before the second.
     */
    private LinearLayout rowButtons(Button a,Button b){LinearLayout row=new LinearLayout(host);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,host.dp(46),1);row.addView(a,lp);lp=new LinearLayout.LayoutParams(0,host.dp(46),1);lp.leftMargin=host.dp(9);row.addView(b,lp);return row;}
    private void choose(String title,String[] labels,IntConsumer index){int[] icons=new int[labels.length];Arrays.fill(icons,24);RiderPanels.choices(host,title,labels,icons,-1,true,index);}
    /**
     * Sends the status action and runs next only when the reply has active true; otherwise it
     * shows a sheet offering premium activation. An error shows a message and runs nothing.
     */
    private void requirePremium(Runnable next) {
        RiderPremiumApi.request(RiderPremiumApi.payload("status"), (data,error)->{ if(error!=null){host.message(error);return;} if(data!=null&&data.optBoolean("active"))next.run(); else { Dialog d=new Dialog(host); LinearLayout p=sheet(d,"Premium Üyelik Gerekli"); p.addView(label(RiderLanguage.t("Bu özellik yalnızca aktif Premium üyeler için kullanılabilir."),14)); p.addView(button("♛ Premium Ol",true,()->{d.dismiss();host.showPremiumActivation();})); show(d,p); }});
    }

    /**
     * Opens the gallery for uid. Owners also get the add-photo button, an editable garage card and
     * the long-press management menu. The dialog is shown first and filled when gallery-list
     * returns, and each callback checks that the dialog is still showing.
     */
    void openGallery(String uid, boolean owner) {
        // pendingUid and galleryDialog are shared with the picker flow, so opening another gallery
        // changes the target of a pending upload.
        if (uid == null || uid.isEmpty()) return; pendingUid = uid; Dialog d = new Dialog(host); this.galleryDialog=d;
        LinearLayout p = sheet(d, owner ? RiderLanguage.t("Garajım") : RiderLanguage.t("Garajı"));
        LinearLayout garage = host.column(0,0); p.addView(garage);
        LinearLayout collections = host.column(0,5); LinearLayout.LayoutParams proParams=new LinearLayout.LayoutParams(-1,-2); proParams.topMargin=host.dp(10); p.addView(collections, proParams);
        TextView credit = label(RiderLanguage.t("Vitrin yükleniyor…"),13); p.addView(credit);
        ScrollView scroll = new ScrollView(host); LinearLayout grid = host.column(0,0); grid.setPadding(host.dp(6),host.dp(6),host.dp(6),host.dp(6)); scroll.addView(grid);
        if (owner) {
            Button add = button("＋ Fotoğraf Ekle", false, () -> {
                // Active pro access lets the owner add a photo straight away; otherwise the
                // premium check decides.
                RiderProAccess.own(false,(ownerPro,error)->{
                    if(error!=null)host.message(error);
                    else if(RiderProAccess.ownActive())pick(uid);
                    else requirePremium(()->pick(uid));
                });
            }); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,host.dp(44)); lp.gravity=Gravity.END; p.addView(add,lp);
        }
        p.addView(scroll, new LinearLayout.LayoutParams(-1, host.dp(320))); show(d,p);
        // The pro collections section is added only when the read succeeds and that user's pro
        // status is active.
        RiderProAccess.read(uid,false,(pro,error)->{if(d.isShowing()&&error==null&&RiderProAccess.active(pro))proCollections.addSection(uid,owner,d,collections);});
        request(args("gallery-list","userId",uid), data->{ if(!d.isShowing())return;
            renderGarageCard(garage,uid,owner,data.optJSONObject("garage"),d);
            JSONArray photos=data.optJSONArray("photos"); grid.removeAllViews();
            // When the gallery is active, the credit line shows the returned photo count against
            // 10.
            int count=photos==null?0:photos.length(); credit.setText(data.optBoolean("active")?"Vitrin · "+count+" / 10":"Bu hesapta aktif Premium galeri yok.");
            if(count==0){ grid.addView(label(RiderLanguage.t("Henüz fotoğraf eklenmemiş."),14)); return; }
            // Lays photos out three per row. Row height is max(64dp, (screen width - 64dp) / 3),
            // e.g. 1080px at density 3 gives (1080-192)/3 = 296px. Missing cells in the last row
            // are filled with weighted blank views so thumbnails keep their width. Long press
            // offers the owner six actions in the order view, profile, cover, reorder, share,
            // delete, and offers others only view. Management choices also require uid to be the
            // current user, and delete asks for confirmation, then reopens the gallery.
            for(int row=0;row<count;row+=3){LinearLayout line=new LinearLayout(host);int rowHeight=Math.max(host.dp(64),(host.getResources().getDisplayMetrics().widthPixels-host.dp(64))/3);LinearLayout.LayoutParams rowP=new LinearLayout.LayoutParams(-1,rowHeight);if(row>0)rowP.topMargin=host.dp(6);grid.addView(line,rowP);for(int col=row;col<row+3;col++){if(col>=count){line.addView(new View(host),new LinearLayout.LayoutParams(0,-1,1));continue;}JSONObject photo=photos.optJSONObject(col);if(photo==null)continue;ImageView thumb=new ImageView(host);thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);thumb.setBackground(RiderStyle.outlined(host,host.currentTheme().surface,9));thumb.setPadding(host.dp(3),host.dp(3),host.dp(3),host.dp(3));thumb.setClipToOutline(true);RiderGalleryThumbnails.bind(host,thumb,photo.optString("image"),host.dp(150));LinearLayout.LayoutParams thumbP=new LinearLayout.LayoutParams(0,-1,1);if(col>row)thumbP.leftMargin=host.dp(6);line.addView(thumb,thumbP);thumb.setContentDescription(RiderLanguage.t("Galeri fotoğrafı ")+(col+1));int index=col;thumb.setOnClickListener(ignored->viewer(uid,owner,photos,index,d));thumb.setOnLongClickListener(v->{v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);String[] items=owner?new String[]{"Tam ekran görüntüle","Profil fotoğrafı yap","Kapak fotoğrafı yap","Sıralamayı değiştir","Paylaş","Fotoğrafı sil"}:new String[]{"Tam ekran görüntüle"};int[] icons=owner?new int[]{42,4,35,16,51,15}:new int[]{42};RiderPanels.anchoredChoices(host,v,"Fotoğraf",items,icons,owner?5:-1,choice->{if(choice==0)viewer(uid,owner,photos,index,d);else if(owner&&uid.equals(host.myUid())){if(choice==1||choice==2)assignGalleryPhoto(uid,photo,choice==2);else if(choice==3)reorderGallery(uid,photos,d);else if(choice==4)shareGalleryPhoto(uid,photo);else RiderPanels.choices(host,"Fotoğraf silinsin mi?",new String[]{"Fotoğrafı sil"},new int[]{15},0,true,confirmed->request(args("gallery-delete","photoId",photo.optString("id")),deleted->{d.dismiss();openGallery(uid,true);}));}});return true;});}}});
    }

    /**
     * Writes the photo to a temporary JPEG off the main thread and offers it through a share
     * chooser with a read grant.
     */
    private void shareGalleryPhoto(String uid,JSONObject photo){
        if(uid==null||!uid.equals(host.myUid())||photo==null)return;
        // Files in the share cache older than 24 hours (86,400,000 ms) are removed first, so
        // shared copies do not pile up. ClipData plus FLAG_GRANT_READ_URI_PERMISSION lets the
        // chosen app read the FileProvider uri. The file is deleted when the user changed, the
        // activity is ending or the launch fails; any earlier failure also deletes it and shows a
        // message, but only if the same user is still signed in.
        new Thread(()->{File file=null;try{Bitmap source=decode(photo.optString("image"));if(source==null)throw new IOException("image");File cache=new File(host.getCacheDir(),"rider-gallery-share");if(!cache.isDirectory()&&!cache.mkdirs())throw new IOException("cache");File[] stale=cache.listFiles();if(stale!=null)for(File old:stale)if(old.isFile()&&System.currentTimeMillis()-old.lastModified()>86_400_000L)old.delete();file=File.createTempFile("photo-",".jpg",cache);try(FileOutputStream out=new FileOutputStream(file)){if(!source.compress(Bitmap.CompressFormat.JPEG,95,out))throw new IOException("encode");}finally{source.recycle();}File shared=file;host.runOnUiThread(()->{if(!uid.equals(host.myUid())||host.isFinishing()||host.isDestroyed()){shared.delete();return;}try{Uri uri=FileProvider.getUriForFile(host,host.getPackageName()+".direct-chat-photos",shared);Intent send=new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,uri);send.setClipData(ClipData.newRawUri("RiderChat",uri));send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);host.startActivity(Intent.createChooser(send,RiderLanguage.t("Paylaş")));}catch(RuntimeException exception){shared.delete();host.message(RiderLanguage.t("Fotoğraf paylaşılamadı."));}});}catch(Exception ignored){if(file!=null)file.delete();host.runOnUiThread(()->{if(uid.equals(host.myUid()))host.message(RiderLanguage.t("Fotoğraf paylaşılamadı."));});}},"RiderChat-gallery-share").start();
    }

    /**
     * With cover true, the full-size photo goes to the profile cover cropper. Otherwise a square
     * crop is turned into a profile photo off the main thread and saved only if the same user is
     * still signed in.
     */
    private void assignGalleryPhoto(String uid,JSONObject photo,boolean cover){
        if(!uid.equals(host.myUid()))return;Bitmap source=decode(photo.optString("image"));if(source==null){host.message("Fotoğraf açılamadı.");return;}
        if(cover){if(host.profileExtras!=null)host.profileExtras.cropGalleryCover(uid,source);}else PhotoCropper.open(host,"Profil Fotoğrafı Alanını Seç",source,1,true,cropped->new Thread(()->{try{ProfilePhoto prepared=ProfilePhoto.fromCropped(cropped);host.runOnUiThread(()->{if(uid.equals(host.myUid())){if(galleryDialog!=null)galleryDialog.dismiss();host.savePhoto(uid,prepared.thumbnail,prepared.preview);}});}catch(Exception ignored){host.runOnUiThread(()->host.message("Fotoğraf hazırlanamadı."));}},"RiderChat-gallery-profile").start());
    }

    /**
     * Drag-and-drop reorder dialog working on a local list of the photos; nothing is sent until
     * Save.
     */
    private void reorderGallery(String uid,JSONArray photos,Dialog parent){
        if(!uid.equals(host.myUid()))return;Dialog d=new Dialog(host);LinearLayout p=sheet(d,"Fotoğrafları Sırala");p.addView(label(RiderLanguage.t("Fotoğrafı basılı tutup istediğin sıraya sürükle."),12));ScrollView scroll=RiderPanels.boundedScroll(host,320);LinearLayout list=host.column(0,3);scroll.addView(list);p.addView(scroll,new LinearLayout.LayoutParams(-1,-2));final ArrayList<JSONObject> items=new ArrayList<>();for(int i=0;i<photos.length();i++){JSONObject photo=photos.optJSONObject(i);if(photo!=null)items.add(photo);}
        // On a drop, the dragged photo is removed and reinserted at the target row's old index.
        // Example with [A,B,C]: dropping A on C gives index 2, removing A leaves [B,C], and
        // inserting at min(2,2) gives [B,C,A]; dropping C on A gives [C,A,B]. Drags whose local
        // state is not in items are refused, and the re-render is posted rather than run inside
        // the drag callback.
        final Runnable[] render={null};render[0]=()->{list.removeAllViews();for(int i=0;i<items.size();i++){final JSONObject photo=items.get(i);LinearLayout row=new LinearLayout(host);row.setGravity(Gravity.CENTER_VERTICAL);row.setBackground(RiderStyle.signature(host,host.currentTheme().surface,host.currentTheme().accent));row.setPadding(host.dp(4),0,host.dp(4),0);ImageView thumb=new ImageView(host);thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);thumb.setImageBitmap(decode(photo.optString("image"),3));row.addView(thumb,new LinearLayout.LayoutParams(host.dp(40),host.dp(40)));TextView order=label((i+1)+RiderLanguage.t(RiderLanguage.t(". Fotoğraf")),13);order.setPadding(host.dp(8),0,0,0);row.addView(order,new LinearLayout.LayoutParams(0,-2,1));row.addView(new RiderNavIcon(host,16,host.currentTheme().accent),new LinearLayout.LayoutParams(host.dp(24),host.dp(24)));list.addView(row,new LinearLayout.LayoutParams(-1,host.dp(48)));row.setOnLongClickListener(v->{v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);return v.startDragAndDrop(ClipData.newPlainText("gallery",photo.optString("id")),new View.DragShadowBuilder(v),photo,0);});row.setOnDragListener((v,e)->{Object state=e.getLocalState();if(!(state instanceof JSONObject)||!items.contains(state))return false;switch(e.getAction()){case DragEvent.ACTION_DRAG_STARTED:return true;case DragEvent.ACTION_DRAG_ENTERED:v.setAlpha(.65f);return true;case DragEvent.ACTION_DRAG_EXITED:case DragEvent.ACTION_DRAG_ENDED:v.setAlpha(1);return true;case DragEvent.ACTION_DROP:v.setAlpha(1);int to=items.indexOf(photo);if(to>=0){items.remove(state);items.add(Math.min(to,items.size()),(JSONObject)state);list.post(render[0]);}return true;default:return true;}});}};render[0].run();
        // Save sends the ids in the current order and stays disabled until the reply; on success
        // both dialogs close and the gallery reopens to show the saved order.
        Button save=button("Kaydet",false,()->{});p.addView(save,new LinearLayout.LayoutParams(-1,host.dp(48)));save.setOnClickListener(v->{if(!uid.equals(host.myUid()))return;JSONArray ids=new JSONArray();for(JSONObject photo:items)ids.put(photo.optString("id"));save.setEnabled(false);RiderPremiumApi.requestAtEndpoint(ENDPOINT,args("gallery-reorder","photoIds",ids),(data,error)->{if(d.isShowing()&&uid.equals(host.myUid())){save.setEnabled(true);if(error!=null)host.message(error);else{d.dismiss();parent.dismiss();openGallery(uid,true);}}});});show(d,p);
    }

    /**
     * The parameter host is the container being filled, so the activity is reached through
     * this.host throughout. Visitors see nothing for an empty garage; the owner sees a placeholder
     * card with an add button.
     */
    private void renderGarageCard(LinearLayout host, String uid, boolean owner, JSONObject garage, Dialog profileDialog) {
        host.removeAllViews();
        String brand = garage==null?"":garage.optString("brandModel","").trim();
        String details = garage==null?"":garage.optString("details","").trim();
        String photo = garage==null?"":garage.optString("photo","").trim();
        boolean empty = brand.isEmpty() && details.isEmpty() && photo.isEmpty();
        if(empty && !owner) return;
        RiderStyle.Theme t = this.host.currentTheme();
        LinearLayout card = new LinearLayout(this.host); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(this.host.dp(10),this.host.dp(10),this.host.dp(10),this.host.dp(10));
        card.setBackground(RiderStyle.outlined(this.host,t.surface,16));
        ImageView image = new ImageView(this.host); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(RiderStyle.rounded(this.host,t.control,12)); image.setClipToOutline(true);
        // Tapping a garage photo opens it larger in its own sheet, titled with the brand or with a
        // default title when the brand is blank.
        if(!photo.isEmpty()){RiderGalleryThumbnails.bind(this.host,image,photo,this.host.dp(120));image.setOnClickListener(v->{Dialog full=new Dialog(this.host);LinearLayout panel=sheet(full,brand.isEmpty()?"Garaj":brand);ImageView large=new ImageView(this.host);large.setScaleType(ImageView.ScaleType.FIT_CENTER);RiderGalleryThumbnails.bind(this.host,large,photo,this.host.dp(360));panel.addView(large,new LinearLayout.LayoutParams(-1,this.host.dp(320)));show(full,panel);});}
        else {image.setImageDrawable(RiderNavIcon.drawable(this.host,42,t.muted,26));image.setScaleType(ImageView.ScaleType.CENTER);}
        LinearLayout.LayoutParams imageParams=new LinearLayout.LayoutParams(this.host.dp(92),this.host.dp(62));imageParams.setMarginEnd(this.host.dp(10));card.addView(image,imageParams);
        LinearLayout text=this.host.column(0,2);text.addView(this.host.polishedText(brand.isEmpty()?"Motorunu Ekle":brand,15,t.ink,true));text.addView(this.host.polishedText(details.isEmpty()?RiderLanguage.t(owner?"Marka, model ve fotoğraf ekle":"Araç bilgisi"):details,12,t.muted,false));card.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        if(owner){
            // The editor receives the trimmed current values and the gallery dialog, and it closes
            // that dialog after saving.
            Button edit=this.host.polishedButton(empty?"Ekle":RiderLanguage.t("Düzenle"),t.accentSoft,t.accentSoft,t.accent,()->openGarageEditor(uid,brand,details,photo,profileDialog));
            LinearLayout.LayoutParams editParams=new LinearLayout.LayoutParams(-2,this.host.dp(34));editParams.setMarginStart(this.host.dp(6));card.addView(edit,editParams);
        }
        host.addView(card,new LinearLayout.LayoutParams(-1,-2));
    }

    /**
     * Edits brand, details and photo. selectedPhoto is a one-element array so the picker callback
     * and the remove button can change what Save sends; an empty string removes the photo.
     */
    private void openGarageEditor(String uid,String brand,String details,String initialPhoto,Dialog profileDialog){
        RiderStyle.Theme t=host.currentTheme();Dialog d=new Dialog(host);LinearLayout p=sheet(d,"Aracımı Düzenle");final String[] selectedPhoto={initialPhoto==null?"":initialPhoto};
        ImageView preview=new ImageView(host);preview.setScaleType(selectedPhoto[0].isEmpty()?ImageView.ScaleType.CENTER:ImageView.ScaleType.CENTER_CROP);preview.setBackground(RiderStyle.rounded(host,t.control,14));preview.setClipToOutline(true);if(!selectedPhoto[0].isEmpty())RiderGalleryThumbnails.bind(host,preview,selectedPhoto[0],host.dp(240));else preview.setImageDrawable(RiderNavIcon.drawable(host,7,t.muted,30));p.addView(preview,new LinearLayout.LayoutParams(-1,host.dp(140)));
        // Picking stores a callback that onActivityResult calls with the Base64 JPEG; the preview
        // updates only while this editor is still showing, but the value is kept either way.
        LinearLayout photoActions=new LinearLayout(host);photoActions.setOrientation(LinearLayout.HORIZONTAL);Button pick=host.polishedButton("Fotoğraf Seç",t.accentSoft,t.accentSoft,t.accent,()->{pendingUid=uid;garagePhotoCallback=data->{selectedPhoto[0]=data;if(d.isShowing()){preview.setScaleType(ImageView.ScaleType.CENTER_CROP);RiderGalleryThumbnails.bind(host,preview,data,host.dp(240));}};Intent intent=Build.VERSION.SDK_INT>=33?new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"):new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");try{host.startActivityForResult(intent,PICK_GARAGE_PHOTO);}catch(Exception ignored){garagePhotoCallback=null;host.message("Fotoğraf seçici açılamadı.");}});
        Button remove=host.polishedButton("Kaldır",t.control,t.control,t.danger,()->{selectedPhoto[0]="";preview.setScaleType(ImageView.ScaleType.CENTER);preview.setImageDrawable(RiderNavIcon.drawable(host,7,t.muted,30));});LinearLayout.LayoutParams pickParams=new LinearLayout.LayoutParams(0,host.dp(38),1.3f);pickParams.setMarginEnd(host.dp(8));photoActions.addView(pick,pickParams);LinearLayout.LayoutParams removeParams=new LinearLayout.LayoutParams(0,host.dp(38),.7f);photoActions.addView(remove,removeParams);LinearLayout.LayoutParams actionsParams=new LinearLayout.LayoutParams(-1,-2);actionsParams.topMargin=host.dp(8);p.addView(photoActions,actionsParams);
        EditText brandModel=new EditText(RiderStyle.widgetContext(host));RiderStyle.field(brandModel);brandModel.setSingleLine(true);brandModel.setHint(RiderLanguage.t("Marka ve Model (örn. Yamaha MT-07)"));brandModel.setText(brand);LinearLayout.LayoutParams brandParams=new LinearLayout.LayoutParams(-1,-2);brandParams.topMargin=host.dp(10);p.addView(brandModel,brandParams);
        EditText info=new EditText(RiderStyle.widgetContext(host));RiderStyle.field(info);info.setSingleLine(true);info.setHint(RiderLanguage.t("Yıl / CC / Tip (örn. 2024 · Naked / 689 cc)"));info.setText(details);LinearLayout.LayoutParams infoParams=new LinearLayout.LayoutParams(-1,-2);infoParams.topMargin=host.dp(8);p.addView(info,infoParams);
        // Both texts are trimmed before sending; after saving, the editor and the profile dialog
        // close and the gallery reopens to show the new card.
        Button save=host.polishedButton("Kaydet",t.accent,t.accent,t.onAccent,()->{String nextBrand=brandModel.getText()==null?"":brandModel.getText().toString().trim();request(args("garage-save","brandModel",nextBrand,"details",info.getText()==null?"":info.getText().toString().trim(),"photo",selectedPhoto[0]),ignored->{if(d.isShowing())d.dismiss();if(profileDialog!=null&&profileDialog.isShowing())profileDialog.dismiss();openGallery(uid,true);});});LinearLayout.LayoutParams saveParams=new LinearLayout.LayoutParams(-1,host.dp(46));saveParams.topMargin=host.dp(12);p.addView(save,saveParams);show(d,p);
    }

    /**
     * Uses the system photo picker on API 33 and above and a GET_CONTENT chooser below; a launch
     * failure clears picking and reports it.
     */
    private void pick(String uid) {
        pendingUid=uid;picking=true;Intent i=Build.VERSION.SDK_INT>=33?new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"):new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        try{host.startActivityForResult(i,PICK_GALLERY);}catch(Exception ignored){picking=false;host.message("Fotoğraf seçici açılamadı.");}
    }

    /**
     * Returns true for any result that belongs to this class, including cancelled or empty ones,
     * so the host stops looking further. A chosen image is decoded at half size on a background
     * thread, then scaled, compressed and Base64-encoded before the flows branch.
     */
    boolean onActivityResult(int code, int result, Intent data) {
        if(proCollections.onActivityResult(code,result,data))return true;
        // For room covers the pending id is a room id; for gallery and garage photos it is the
        // user id. A null id ends the flow.
        boolean room=code==PICK_ROOM_COVER,garage=code==PICK_GARAGE_PHOTO;if(code!=PICK_GALLERY&&!room&&!garage)return false;picking=false;if(result!=host.RESULT_OK||data==null||data.getData()==null)return true;String uid=room?pendingRoomCoverId:pendingUid;if(uid==null)return true;Uri uri=data.getData();new Thread(()->{try(InputStream in=host.getContentResolver().openInputStream(uri)){if(in==null)throw new Exception();BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=2;Bitmap bm=BitmapFactory.decodeStream(in,null,options);if(bm==null)throw new Exception();
        // Room covers go through a 16:9 cropper on the main thread. The crop is then compressed
        // like gallery photos on a new thread and uploaded as room-cover-upload, and success
        // evicts the cached look and reloads the room if it is open.
        if(room){host.runOnUiThread(()->PhotoCropper.open(host,"Oda Kimliği Fotoğrafı Alanını Seç",bm,1.7777778f,false,cropped->new Thread(()->{try{int max=Math.max(cropped.getWidth(),cropped.getHeight());Bitmap scaled=max>900?Bitmap.createScaledBitmap(cropped,Math.max(1,cropped.getWidth()*900/max),Math.max(1,cropped.getHeight()*900/max),true):cropped;ByteArrayOutputStream out=new ByteArrayOutputStream();int quality=78;while(true){out.reset();scaled.compress(Bitmap.CompressFormat.JPEG,quality,out);if(out.size()<=150000||quality<=30)break;quality-=8;}if(out.size()>150_000)throw new Exception();String encoded=Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);host.runOnUiThread(()->request(args("room-cover-upload","roomId",uid,"image",encoded),ignored->{host.message("Oda kapak fotoğrafı kaydedildi.");refreshRoom(uid);}));}catch(Exception failure){host.runOnUiThread(()->host.message("Fotoğraf hazırlanamadı."));}}).start()));return;}
            // Scales the longer side to at most 900px with integer math, e.g. 1800x1200 becomes
            // 900x600. JPEG quality then drops by 8 from 78 (78, 70, ... 30) until the output is
            // at most 150,000 bytes or quality reaches 30.
            int max=Math.max(bm.getWidth(),bm.getHeight());Bitmap scaled=max>900?Bitmap.createScaledBitmap(bm,Math.max(1,bm.getWidth()*900/max),Math.max(1,bm.getHeight()*900/max),true):bm;ByteArrayOutputStream out=new ByteArrayOutputStream();int quality=78;while(true){out.reset();scaled.compress(Bitmap.CompressFormat.JPEG,quality,out);if(out.size()<=150000||quality<=30)break;quality-=8;}
            // Output still over 150,000 bytes at quality 30 counts as a failure. Garage photos go
            // to the stored callback instead of the server; gallery photos are uploaded as
            // gallery-add and the gallery reopens.
            if(out.size()>150_000)throw new Exception(); String encoded=Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP); if(garage){Consumer<String> callback=garagePhotoCallback;garagePhotoCallback=null;host.runOnUiThread(()->{if(callback!=null)callback.accept(encoded);});return;}host.runOnUiThread(()->request(args("gallery-add","image",encoded),ignored->{if(galleryDialog!=null)galleryDialog.dismiss();openGallery(uid,true);}));}catch(Exception failure){host.runOnUiThread(()->host.message("Fotoğraf hazırlanamadı. Lütfen başka fotoğraf seç."));}}).start();return true;
    }

    private static Bitmap decode(String data) { return decode(data,1); }
    /**
     * Returns null for anything that is not valid Base64 image data, including null input. sample
     * is BitmapFactory's inSampleSize, so 3 or 4 shrink each side before the bitmap is allocated.
     */
    private static Bitmap decode(String data,int sample) {
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Full-screen viewer that steps through photos with wrap-around. index is a one-element array
     * so the buttons and refresh share the current position. Owners get share and delete; others
     * get a report menu placed above the image.
     */
    private void viewer(String uid, boolean owner, JSONArray photos, int initialIndex, Dialog gallery) {
        Dialog d = new Dialog(host); int[] index={initialIndex}; d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout p = host.column(10,10); p.setGravity(Gravity.CENTER_HORIZONTAL); p.setBackground(RiderStyle.outlined(host,host.currentTheme().page,21));
        RiderGalleryImage image=new RiderGalleryImage(host);int width=host.getResources().getDisplayMetrics().widthPixels;int height=(int)(host.getResources().getDisplayMetrics().heightPixels*.66f);p.addView(image,new LinearLayout.LayoutParams(width-host.dp(32),height));
        TextView status=label("",13);status.setGravity(Gravity.CENTER);p.addView(status);LinearLayout reactions=new LinearLayout(host);reactions.setGravity(Gravity.CENTER);p.addView(reactions);
        Button prev=button("‹ Önceki",false,()->{});Button next=button("Sonraki ›",false,()->{});p.addView(rowButtons(prev,next));
        if(owner){Button share=button("Paylaş",false,()->shareGalleryPhoto(uid,photos.optJSONObject(index[0])));RiderNavIcon.label(share,51,host.currentTheme().ink,16);p.addView(share,new LinearLayout.LayoutParams(-1,host.dp(44)));Button delete=button("Fotoğrafı Kaldır",false,()->{JSONObject photo=photos.optJSONObject(index[0]);if(photo==null)return;request(args("gallery-delete","photoId",photo.optString("id")),data->{d.dismiss();gallery.dismiss();openGallery(uid,true);});});p.addView(delete,new LinearLayout.LayoutParams(-1,host.dp(44)));}
        if(!owner){LinearLayout actions=new LinearLayout(host);actions.setGravity(Gravity.END);p.addView(actions,0);RiderPanels.reportMenu(host,actions,"Fotoğrafı Şikâyet Et",()->{JSONObject photo=photos.optJSONObject(index[0]);if(photo!=null){d.dismiss();RiderSocialTools.reportContent(host,"gallery_photo",uid,null,photo.optString("id"));}});}
        // Redraws the image, the position text and the reaction buttons for index[0]. Tapping the
        // emoji already marked as mine sends an empty emoji, which clears it. After a reaction,
        // gallery-list is reloaded and the mine value and counts are copied into the photos
        // entries whose id is still at the same position; the viewer is then reopened to show
        // them.
        Runnable refresh=()->{JSONObject photo=photos.optJSONObject(index[0]);if(photo==null)return;image.photo(decode(photo.optString("image")));status.setText((index[0]+1)+" / "+photos.length());reactions.removeAllViews();JSONObject stats=photo.optJSONObject("reactions");for(String emoji:EMOJIS){int count=stats==null?0:stats.optInt(emoji);Button reaction=button(emoji+(count>0?" "+count:""),emoji.equals(photo.optString("mine")),()->{String toggled=emoji.equals(photo.optString("mine"))?"":emoji;request(args("gallery-react","userId",uid,"photoId",photo.optString("id"),"emoji",toggled),data->{request(args("gallery-list","userId",uid),fresh->{JSONArray freshPhotos=fresh.optJSONArray("photos");if(freshPhotos!=null)for(int item=0;item<freshPhotos.length();item++){JSONObject freshPhoto=freshPhotos.optJSONObject(item);JSONObject old=photos.optJSONObject(item);if(freshPhoto!=null&&old!=null&&freshPhoto.optString("id").equals(old.optString("id"))){try{old.put("mine",freshPhoto.optString("mine"));old.put("reactions",freshPhoto.optJSONObject("reactions"));}catch(Exception ignored){}}}if(d.isShowing())showReactions(reactions,photo,uid,photos,index[0],d,gallery,owner);});});});reaction.setTextSize(11);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,host.dp(39),1);params.rightMargin=host.dp(2);reactions.addView(reaction,params);}};
        // Wraps backwards: with 5 photos, index 0 becomes (0-1+5)%5 = 4.
        prev.setOnClickListener(v->{index[0]=(index[0]-1+photos.length())%photos.length();refresh.run();});
        next.setOnClickListener(v->{index[0]=(index[0]+1)%photos.length();refresh.run();});
        // Swipe navigation on the image clicks the same buttons, so it wraps the same way.
        image.navigation(()->prev.performClick(),()->next.performClick());refresh.run();RiderPanels.showMedia(host,d,p,host.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * New reaction counts are shown by reopening the viewer at current with the updated photos; if
     * the viewer is already closed, nothing happens.
     */
    private void showReactions(LinearLayout container, JSONObject photo, String uid, JSONArray photos, int current, Dialog viewer, Dialog gallery, boolean owner) {
        if(!viewer.isShowing())return;viewer.dismiss();viewer(uid,owner,photos,current,gallery);
    }

    /**
     * Premium-only list of saved profile designs. Saving reads the current profile and stores its
     * style, pattern, frame and badge, each with a default when missing; apply and delete close or
     * reload the list.
     */
    void openPresets() {
        requirePremium(() -> {
            Dialog d=new Dialog(host); LinearLayout p=sheet(d,"Kişisel Koleksiyonlarım"); TextView credit=label(RiderLanguage.t("5 koleksiyona kadar kaydet ve tek dokunuşla uygula."),13); p.addView(credit);
            LinearLayout list=host.column(6,6); ScrollView scroll=new ScrollView(host); scroll.addView(list); p.addView(scroll,new LinearLayout.LayoutParams(-1,host.dp(340)));
            // Collection names are limited to 48 characters and trimmed; after saving, both
            // dialogs close and the list reopens to show the new entry.
            Button save=button("＋ Mevcut Profil Tasarımını Kaydet",true,()->RiderPremiumApi.profileRequest(RiderPremiumApi.payload("get"),(profile,error)->{if(error!=null){host.message(error);return;}Dialog naming=new Dialog(host);LinearLayout sheet=sheet(naming,"Koleksiyon Adı");EditText name=new EditText(host);name.setSingleLine(true);name.setHint(RiderLanguage.t("Örn. Zümrüt Rider"));name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(48)});sheet.addView(name);sheet.addView(button("Koleksiyonu Kaydet",true,()->request(args("preset-save","name",name.getText().toString().trim(),"style",profile.optString("style","rider"),"pattern",profile.optString("pattern","facets"),"frame",profile.optString("frame","royal"),"badge",profile.optString("badge","premium")),ignored->{naming.dismiss();d.dismiss();openPresets();})));show(naming,sheet);})); p.addView(save,new LinearLayout.LayoutParams(-1,host.dp(48))); show(d,p);
            // The credit line shows the returned count out of 5; each row's apply sends
            // preset-apply and then opens the user's profile.
            request(args("preset-list"),data->{ if(!d.isShowing())return; list.removeAllViews(); JSONArray items=data.optJSONArray("items"); credit.setText(RiderLanguage.t("Koleksiyonlarım  ")+(items==null?0:items.length())+" / 5"); if(items==null||items.length()==0){list.addView(label(RiderLanguage.t("Henüz kayıtlı koleksiyon yok."),14));return;} for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null)continue;LinearLayout row=host.column(5,6);row.setBackground(RiderStyle.outlined(host,host.currentTheme().surface,15));row.addView(label(item.optString("name"),16));row.addView(label(item.optString("style")+" · "+item.optString("frame"),12));Button use=button("Uygula",true,()->request(args("preset-apply","id",item.optString("id")),ignored->{d.dismiss();host.message("Koleksiyon uygulandı.");host.showMyProfile();}));Button del=button(RiderLanguage.t("Sil"),false,()->request(args("preset-delete","id",item.optString("id")),ignored->{d.dismiss();openPresets();}));row.addView(rowButtons(use,del));list.addView(row);} });
        });
    }

    private RiderStyle.Theme roomPalette() { return host.currentTheme(); }
    private GradientDrawable roomBorder(int fill,int radius){GradientDrawable d=RiderStyle.rounded(host,fill,radius);d.setStroke(host.dp(1),roomPalette().line);return d;}
    private TextView roomLabel(String value,int sp){return host.polishedText(value,sp,roomPalette().ink,false);}
    private TextView roomRow(LinearLayout parent,String text,Runnable action){TextView row=roomLabel(text,15);row.setPadding(host.dp(10),host.dp(12),host.dp(10),host.dp(12));row.setBackground(roomBorder(roomPalette().surface,12));row.setOnClickListener(v->action.run());parent.addView(row,new LinearLayout.LayoutParams(-1,-2));space(parent,7);return row;}
    /**
     * Builds tiles three per row. Every tile adds its redraw to the shared refreshes list, and a
     * click stores the id, then runs all refreshes so only the chosen tile in each group shows the
     * check. Style tiles preview their own style with no pattern; cover tiles preview their
     * pattern over the selected style, so they follow style changes.
     */
    private void roomTiles(LinearLayout p,String[] ids,String[] names,boolean styleTile,Supplier<String> selected,Supplier<String> style,Consumer<String> select,List<Runnable> refreshes){for(int start=0;start<ids.length;start+=3){LinearLayout row=new LinearLayout(host);p.addView(row);for(int i=start;i<Math.min(start+3,ids.length);i++){final String id=ids[i],name=names[i];LinearLayout tile=host.column(4,4);tile.setGravity(Gravity.CENTER);View preview=new View(host);tile.addView(preview,new LinearLayout.LayoutParams(-1,host.dp(30)));TextView text=roomLabel(name,12);text.setGravity(Gravity.CENTER);text.setMaxLines(2);tile.addView(text,new LinearLayout.LayoutParams(-1,-2));Runnable redraw=()->{boolean active=id.equals(selected.get());RiderStyle.Theme t=roomPalette();preview.setBackground(RiderRoomAppearance.panel(host,styleTile?id:style.get(),styleTile?"none":id,8));GradientDrawable bg=RiderStyle.rounded(host,active?t.accentSoft:t.surface,12);bg.setStroke(host.dp(active?2:1),active?t.accent:t.line);tile.setBackground(bg);text.setText((active?"✓ ":"")+RiderLanguage.t(name));tile.setSelected(active);tile.setContentDescription(text.getText());};refreshes.add(redraw);tile.setOnClickListener(v->{select.accept(id);refreshes.forEach(Runnable::run);});LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);params.setMargins(host.dp(3),host.dp(3),host.dp(3),host.dp(3));row.addView(tile,params);}}}

    /**
     * Room identity editor: it shows a loading sheet, then after room-get builds theme and cover
     * tiles, a preview, entry sound, photo, welcome text, and save, hide and delete rows. Current
     * choices live in one-element arrays that the controls update and Save reads.
     */
    void openRoom(String roomId) {
        if(roomId==null||roomId.isEmpty())return; Dialog d=new Dialog(host); LinearLayout p=host.column(12,12); p.setBackground(roomBorder(roomPalette().page,24)); TextView title=roomLabel(RiderLanguage.t("Oda Kimliği"),21);title.setTypeface(RiderStyle.MEDIUM);p.addView(title); TextView loading=roomLabel(RiderLanguage.t("Yükleniyor…"),14); p.addView(loading); show(d,p);
        // Blank values fall back to rider, none and chime; the stored sounds none and pulse also
        // become chime, since SOUNDS has no entry for them.
        request(args("room-get","roomId",roomId),data->{ if(!d.isShowing())return; p.removeView(loading); String[] style={data.optString("style","rider")},cover={data.optString("cover","none")},sound={data.optString("entrySound","chime")};if(style[0].isEmpty())style[0]="rider";if(cover[0].isEmpty())cover[0]="none";if(sound[0].isEmpty()||"none".equals(sound[0])||"pulse".equals(sound[0]))sound[0]="chime";List<Runnable> refreshes=new ArrayList<>();
            p.addView(roomLabel(RiderLanguage.t("Oda teması"),14));roomTiles(p,STYLES,LABELS,true,()->style[0],()->style[0],value->style[0]=value,refreshes);space(p,6);
            p.addView(roomLabel(RiderLanguage.t("Kapak deseni"),14));roomTiles(p,COVER,COVER_LABELS,false,()->cover[0],()->style[0],value->cover[0]=value,refreshes);
            TextView preview=roomLabel(data.optString("name","RiderChat"),15);preview.setGravity(Gravity.CENTER);preview.setTextColor(Color.WHITE);preview.setPadding(0,host.dp(13),0,host.dp(13));p.addView(preview);refreshes.add(()->preview.setBackground(RiderRoomAppearance.panel(host,style[0],cover[0],12)));space(p,8);
            // Choosing a sound plays it and runs all refreshes; an unknown sound shows the first
            // label because the index is clamped to 0.
            TextView[] entrance={null};entrance[0]=roomRow(p,"",()->RiderPanels.choices(host,RiderLanguage.t("Giriş sesi"),SOUND_LABELS,new int[]{5,5,5,5,5,5},Arrays.asList(SOUNDS).indexOf(sound[0]),true,index->{sound[0]=SOUNDS[index];previewEntrySound(sound[0]);refreshes.forEach(Runnable::run);}));refreshes.add(()->{int index=Arrays.asList(SOUNDS).indexOf(sound[0]);entrance[0].setText(RiderLanguage.t("Giriş sesi")+"  ·  "+RiderLanguage.t(SOUND_LABELS[Math.max(0,index)])+"  ›");});
            // The photo row reads the room document's photoBase64 thumbnail and falls back to the
            // room-get image at quarter size. It runs once now and again after pickRoomListPhoto
            // finishes, and updates only while the dialog is open and the user is unchanged.
            TextView[] photoRow={null};String uidAtOpen=host.myUid();Runnable syncPhoto=()->host.database().collection("rooms").document(roomId).get().addOnSuccessListener((OnSuccessListener<OracleDatabase.DocumentSnapshot>)snapshot->{if(!d.isShowing()||!Objects.equals(uidAtOpen,host.myUid()))return;Bitmap smallPhoto=RiderAvatarThumbnails.decodeProfileThumbnail(snapshot.getString("photoBase64"));if(smallPhoto==null)smallPhoto=decode(data.optString("image"),4);if(smallPhoto!=null){BitmapDrawable image=new BitmapDrawable(host.getResources(),smallPhoto);image.setBounds(0,0,host.dp(36),host.dp(36));photoRow[0].setCompoundDrawables(image,null,null,null);photoRow[0].setCompoundDrawablePadding(host.dp(8));photoRow[0].setText(RiderLanguage.t("Oda fotoğrafı")+"  ✓  ›");}});photoRow[0]=roomRow(p,RiderLanguage.t("Oda fotoğrafı")+"  ·  "+RiderLanguage.t("Fotoğraf Seç")+"  ›",()->requirePremium(()->host.roomListScreen.pickRoomListPhoto(roomId,syncPhoto)));syncPhoto.run();
            EditText message=new EditText(host);message.setHint(RiderLanguage.t("Karşılama mesajı (en fazla 180 karakter)"));message.setTextColor(roomPalette().ink);message.setHintTextColor(roomPalette().muted);message.setBackground(roomBorder(roomPalette().surface,14));message.setPadding(host.dp(12),host.dp(8),host.dp(12),host.dp(8));message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});message.setText(data.optString("welcome"));p.addView(message);space(p,8);
            // Saving checks premium again, sends the whole identity and unhides the room, so the
            // saved look shows at once.
            Button save=host.polishedButton(RiderLanguage.t("Oda Kimliğini Kaydet"),roomPalette().accent,roomPalette().accent,RiderRoomAppearance.contrast(roomPalette().accent),()->requirePremium(()->request(args("room-set","roomId",roomId,"style",style[0],"cover",cover[0],"entrySound",sound[0],"welcome",message.getText().toString()),ignored->{d.dismiss();hideRoom(roomId,false);host.message(RiderLanguage.t("Oda kimliği kaydedildi."));})));p.addView(save,new LinearLayout.LayoutParams(-1,host.dp(48)));
            // Toggles the hidden flag for this user and closes the editor; the row text reflects
            // the flag as it was when the editor opened.
            roomRow(p,RiderLanguage.t(RiderLanguage.t(roomHidden(roomId)?"Oda Kimliğini Göster":"Şimdilik yok say")),()->{hideRoom(roomId,!roomHidden(roomId));d.dismiss();});
            // Delete asks for confirmation, sends room-clear and unhides the room, so the cleared
            // state is fetched again.
            TextView remove=roomRow(p,RiderLanguage.t("Oda Kimliğini Sil"),()->RiderPanels.choices(host,RiderLanguage.t("Oda kimliği silinsin mi?"),new String[]{RiderLanguage.t("Oda Kimliğini Sil")},new int[]{15},0,true,index->request(args("room-clear","roomId",roomId),ignored->{d.dismiss();hideRoom(roomId,false);host.message(RiderLanguage.t("Oda kimliği silindi."));})));remove.setTextColor(roomPalette().danger);refreshes.forEach(Runnable::run);
        });
    }

    /**
     * Synthesizes a 0.52 s mono 16-bit clip at 44,100 Hz (22,932 samples) on a background thread
     * and plays it from a static AudioTrack. Each sound is made of sine tones with exponential
     * decay and a short attack ramp; chime adds a second tone from 0.11 s. Samples are scaled by
     * 0.9 and clamped to ±32767. The buffer holds at least total*2 bytes, and the track is stopped
     * and released 650 ms later on the main looper, after the clip has ended.
     */
    void previewEntrySound(String sound){if(sound==null||sound.isEmpty()||"none".equals(sound))return;new Thread(()->{final int sampleRate=44100;double duration=.52;int total=(int)(sampleRate*duration);try{short[] pcm=new short[total];for(int i=0;i<total;i++){double t=i/(double)sampleRate,value;switch(sound){case "soft":value=Math.exp(-t*6.5)*(Math.min(1,t/.015))*(Math.sin(2*Math.PI*523.25*t)*.7+Math.sin(2*Math.PI*783.99*t)*.35);break;case "crystal":{double[][] notes={{0,1046.50},{.09,1318.5},{.18,1567.98}};value=0;for(double[] note:notes)if(t>=note[0]){double nt=t-note[0];double env=Math.exp(-nt*8.5)*.55;value+=env*Math.sin(2*Math.PI*note[1]*nt)*Math.min(1,nt/.006);}break;}case "turbo":value=0;if(t<.14)value=Math.exp(-t*11)*Math.sin(2*Math.PI*(520+660*(t/.14))*t);else if(t>=.17&&t<.31)value=Math.exp(-(t-.17)*11)*Math.sin(2*Math.PI*(680+800*((t-.17)/.14))*(t-.17));break;case "chord":{double[][] notes={{0,440},{.08,554.37},{.16,659.25}};value=0;for(double[] note:notes)if(t>=note[0]){double nt=t-note[0];double env=Math.exp(-nt*5.2)*.52;value+=env*Math.sin(2*Math.PI*note[1]*nt)*Math.min(1,nt/.012);}break;}case "laser":double freq=320+1760*Math.exp(-t*6.5);value=Math.exp(-t*9)*Math.min(1,t/.005)*(Math.sin(2*Math.PI*freq*t)*.75+Math.sin(2*Math.PI*freq*1.5*t)*.25);break;case "chime":default:double first=Math.exp(-t*6)*Math.min(1,t/.008)*Math.sin(2*Math.PI*880*t);double second=t>=.11?Math.exp(-(t-.11)*7)*Math.sin(2*Math.PI*1318.5*t):0;value=.65*first+.75*second;break;}pcm[i]=(short)Math.max(-32767,Math.min(32767,value*.9*32767));}int size=AudioTrack.getMinBufferSize(sampleRate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);AudioTrack track=new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(Math.max(size,total*2)).setTransferMode(AudioTrack.MODE_STATIC).build();track.write(pcm,0,pcm.length);track.play();new Handler(Looper.getMainLooper()).postDelayed(()->{try{track.stop();track.release();}catch(Throwable ignored){}},650L);}catch(Throwable ignored){}},"RiderChat-entry-sound").start();}
    /**
     * Plays a room's entry sound and shows its welcome text on joining, unless the room is hidden
     * or rider mode is on. The reply is ignored if the user left that voice room or switched
     * account in the meantime. The toast also needs a resumed screen, and a blank or none sound
     * becomes chime.
     */
    void playRoomEntrySound(String roomId){
        if(roomHidden(roomId)||host.riderMode)return;String uidAtEntry=host.myUid();request(args("room-get","roomId",roomId),data->{if(roomHidden(roomId)||host.riderMode||!roomId.equals(host.voiceState.voiceRoomId)||!Objects.equals(uidAtEntry,host.myUid()))return;String welcome=data.optString("welcome");if(!welcome.isEmpty()&&host.isScreenResumed())Toast.makeText(host,welcome,Toast.LENGTH_SHORT).show();String selected=data.optString("entrySound","chime");if(selected.isEmpty()||"none".equals(selected))selected="chime";previewEntrySound(selected);});
    }
}
