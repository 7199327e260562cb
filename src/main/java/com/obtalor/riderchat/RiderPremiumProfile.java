/*
 * Builds the premium profile screens. A style picker saves a color style, badge, cover pattern and
 * ring frame through RiderPremiumApi. A RiderPro picker saves one combined signature frame id.
 * Visitor action buttons are added under another user's profile, and two voice-bio recorders are
 * provided. Each screen is a Dialog built in code whose state lives in one-element arrays captured
 * by lambdas, and a render Runnable rebuilds the preview and option grid after every change.
 * Several network callbacks re-check that the same user is still signed in, or that the dialog or
 * view is still attached, before touching the UI. Recording goes through MediaRecorder into a
 * cache temp file, capped at fifteen seconds and 135,000 bytes, and the bytes are then
 * Base64-encoded.
 */
package com.obtalor.riderchat;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Static-only holder; the private constructor blocks instances. The arrays below come in parallel
 * pairs that match a stored id to its display label by index, so each pair must keep the same
 * length and order.
 */
final class RiderPremiumProfile {
    /**
     * STYLES and LABELS are parallel: label() returns LABELS[i] for the index where STYLES
     * matches. Adding a style needs a label at the same position. "rider" has no case in shades()
     * and takes the default colors.
     */
    private static final String[] STYLES = {"diamond", "emerald", "gold", "ruby", "rider", "cyber", "black-gold", "galaxy", "minimal"};
    private static final String[] LABELS = {"Elmas", "Zümrüt", "Gold", "Yakut", "Rider", "Cyber", "Black Gold", "Galaxy", "Minimal"};
    /**
     * Parallel pair read by badgeLabel(). In stylePicker the "founder" entry is shown locked
     * unless the activity reports a super admin.
     */
    private static final String[] BADGES = {"premium", "rider", "gamer", "founder"};
    private static final String[] BADGE_LABELS = {"Premium", "Rider", "Gamer", "Kurucu"};
    /**
     * Parallel pair used as values[1] and names[1] in both pickers, so the name shown under a cell
     * is the one at the same index as the stored pattern id.
     */
    private static final String[] PATTERNS = {"facets", "rays", "lines", "engraved", "stellar", "imperial", "filigree",
            "prismatic"};
    private static final String[] PATTERN_NAMES = {"Kristal", "Işın", "Zarif", "İşleme", "Yıldız", "İmparator",
            "Telkâri", "Prizma"};
    /**
     * Parallel pair; proFramePicker copies both and appends "slim" with its label, so these base
     * arrays keep their length for stylePicker.
     */
    private static final String[] FRAMES = {"royal", "gem", "crown", "imperial", "diamond", "emerald", "ruby", "golden",
            "obsidian", "galaxy", "aurora", "legendary"};
    private static final String[] FRAME_NAMES = {"Kraliyet", "Taş Kesimi", "Taçlı", "İmparatorluk", "Elmas", "Zümrüt",
            "Yakut", "Altın Mühür", "Obsidyen", "Galaksi", "Aurora", "Efsanevi"};
    /**
     * Main-thread handler. The recorders post timer ticks and the fifteen-second timeout on it,
     * and voiceSheet's worker thread posts every outcome back through it so views are only touched
     * on the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private RiderPremiumProfile() {}

    /**
     * Maps a style id to three colors for a top-left to bottom-right gradient. Any id without a
     * case, including "rider" and null-free unknown ids, falls to the default set. A new array is
     * built per call, so a caller may keep or change it.
     */
    private static int[] shades(String style) {
        switch (style) {
            case "diamond": return new int[]{-12031609, -2625537, -5845537};
            case "emerald": return new int[]{-16763097, -16743076, -9968467};
            case "gold": return new int[]{-13033203, -4818140, -10119};
            case "ruby": return new int[]{-12777707, -5697994, -33638};
            case "cyber": return new int[]{-16378589, -16221051, -16717354};
            case "black-gold": return new int[]{-16053491, -11255260, -2905261};
            case "galaxy": return new int[]{-15594955, -12570498, -5073666};
            case "minimal": return new int[]{-13554884, -10134921, -7044440};
            default: return new int[]{-15332567, -10410353, -3443969};
        }
    }

    /**
     * Public entry to the same gradient as background(). radius is passed to setCornerRadius as
     * given, in pixels, so callers convert dp first.
     */
    static GradientDrawable coverGradient(String style, int radius) {
        return background(style, radius);
    }

    private static GradientDrawable background(String style, int radius) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, shades(style));
        gradient.setCornerRadius(radius);
        return gradient;
    }

    /**
     * Builds a body of the form {"action": action}. put with a non-null key and a string value
     * does not throw here, so the ignored catch does not change the result.
     */
    private static JSONObject command(String action) {
        JSONObject value = new JSONObject();
        try { value.put("action", action); } catch (Exception ignored) {}
        return value;
    }

    /**
     * Fetches the caller's own premium state. An error string is toasted. An active response opens
     * the style picker, which returns to the own profile after a save. Any other reply, including
     * a null response without an error, leads to the activation screen.
     */
    static void open(MainActivity activity) {
        RiderPremiumApi.profileRequest(command("get"), (response, error) -> {
            if (error != null) Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            else if (response != null && response.optBoolean("active")) {
                stylePicker(activity, response, activity::showMyProfile);
            } else activity.showPremiumActivation();
        });
    }

    /**
     * Adds a row under another user's profile with a voice-bio play button, a gallery button and
     * an options button, all hidden at first. Three independent requests, started once the row is
     * attached, reveal them: the premium profile reveals voice, while RiderPro access or a gallery
     * summary with photos reveals the gallery. Each callback returns early once target has left
     * the window.
     */
    static void addOther(MainActivity activity, LinearLayout target, String uid) {
        RiderStyle.Theme t = RiderStyle.theme(activity);
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // -1 is MATCH_PARENT, so the row spans the width at a fixed 44dp height.
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, activity.dp(44));
        ap.topMargin = activity.dp(12);
        target.addView(actions, ap);
        LinearLayout play = visitorAction(activity, 12, "Sesli Biyografi", t);
        LinearLayout gallery =
                visitorAction(activity, 42, "Fotoğraf Galerisi", t);
        play.setVisibility(View.GONE);
        gallery.setVisibility(View.GONE);
        // The whole row stays GONE until a callback finds something to show, so a user with no
        // voice, no RiderPro and no photos adds no empty space.
        actions.setVisibility(View.GONE);
        // Options holds a single report entry that reports the voice bio of uid. It is made
        // visible only when a voice exists and uid is not the viewer's own.
        View more = RiderPanels.iconButton(activity, 36, "Seçenekler", t.control, t.ink, () ->
            activity.showThemedChoices("Seçenekler", new String[]{"Sesli Biyografiyi Şikâyet Et"}, new int[]{43},
                0, true, which -> RiderSocialTools.reportContent(activity, "voice_bio", uid, null, null)));
        more.setVisibility(View.GONE);
        actions.addView(more, new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38)));
        // Width 0 with weight 1 splits the free width evenly between play and gallery when both
        // are visible.
        actions.addView(play, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams gp =
                new LinearLayout.LayoutParams(0, -1, 1);
        gp.leftMargin = activity.dp(8);
        actions.addView(gallery, gp);
        gallery.setOnClickListener(v -> activity.openVisitorGallery(uid));
        // Runs after attach, so the isAttachedToWindow checks in the callbacks tell whether the
        // profile is still on screen when each reply arrives.
        Runnable load = () -> {
            // Shared by the callbacks: the premium reply writes the viewed user's style and the
            // gallery-summary reply reads it. If the summary answers first it styles the gallery
            // as "rider", and the premium reply then restyles a gallery that is already visible.
            String[] activeStyle = {"rider"};
            JSONObject request = getUser(uid);
            RiderPremiumApi.profileRequest(request, (response, error) -> {
                // A detached target means the profile was closed or replaced, so the reply is
                // dropped; an inactive premium leaves everything hidden.
                if (!target.isAttachedToWindow() || error != null || response == null
    || !response.optBoolean("active")) return;
                // A JSON null is turned into an empty string explicitly, so it is not read as the
                // text "null" and is not treated as audio.
                String voice = response.isNull("voiceBase64") ? ""
    : response.optString("voiceBase64", "");
                activeStyle[0] = response.optString("style", "rider");
                if (gallery.getVisibility() == View.VISIBLE) styleVisitorAction(gallery, activeStyle[0], activity);
                // Without a voice, play and options stay hidden; the row itself may still be shown
                // by the gallery callbacks.
                if (voice.isEmpty()) return;
                if (!uid.equals(activity.myUid())) more.setVisibility(View.VISIBLE);
                styleVisitorAction(play, activeStyle[0], activity);
                // voiceSeconds defaults to 15 when absent; for example voiceSeconds 7 gives "Sesli
                // Biyografi · 7 sn".
                updateVisitorActionText(play,
    "Sesli Biyografi · " + response.optInt("voiceSeconds", 15) + " sn");
                play.setVisibility(View.VISIBLE);
                actions.setVisibility(View.VISIBLE);
                play.setOnClickListener(v -> {
                    // The label's enabled state gates a new playback, and playEncoded receives the
                    // same label as its status view.
                    if (findVisitorActionLabel(play).isEnabled()) {
                        playEncoded(activity, voice, findVisitorActionLabel(play));
                    }
                });
            });
            // RiderPro access alone reveals the gallery, without checking for photos and without
            // restyling it.
            RiderProAccess.read(uid, false, (response, error) -> {
                if (!target.isAttachedToWindow() || error != null
                    || !RiderProAccess.active(response)) return;
                gallery.setVisibility(View.VISIBLE);
                actions.setVisibility(View.VISIBLE);
            });
            // Asks the account API for a gallery summary of uid; the gallery is shown only when
            // both active and hasPhotos are true.
            JSONObject gallerySummary = new JSONObject();
            try {
                gallerySummary.put("action", "gallery-summary");
                gallerySummary.put("userId", uid);
            } catch (Exception ignored) {}
            RiderAccountApi.request("premium-extras", gallerySummary, (response, error) -> {
                if (!target.isAttachedToWindow() || error != null || response == null) return;
                if (response.optBoolean("active") && response.optBoolean("hasPhotos")) {
                    styleVisitorAction(gallery, activeStyle[0], activity);
                    gallery.setVisibility(View.VISIBLE);
                    actions.setVisibility(View.VISIBLE);
                }
            });
        };
        // If not attached yet, wait for attach. The listener removes itself first, so the requests
        // start once even if the view is attached again later.
        if (actions.isAttachedToWindow()) actions.post(load);
        else actions.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                view.removeOnAttachStateChangeListener(this);
                view.post(load);
            }
            @Override public void onViewDetachedFromWindow(View view) {}
        });
    }

    /**
     * Builds a pill row of a 24dp icon and a label in the theme's accent colors. The label is
     * tagged, wraps to at most two lines and takes the width left after the icon. The content
     * description repeats the text for accessibility.
     */
    private static LinearLayout visitorAction(MainActivity activity, int icon, String text,
                                              RiderStyle.Theme t) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(activity.dp(12), 0, activity.dp(12), 0);
        row.setBackground(RiderStyle.rounded(activity, t.accentSoft, 16));
        RiderNavIcon glyph = new RiderNavIcon(activity, icon, t.accent);
        row.addView(glyph, new LinearLayout.LayoutParams(activity.dp(24), activity.dp(24)));
        TextView label = activity.polishedText(text, 12, t.accent, true);
        label.setTag("visitor_action_label");
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, -2, 1);
        label.setMaxLines(2);
        lp.leftMargin = activity.dp(8);
        label.setGravity(Gravity.CENTER);
        row.addView(label, lp);
        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription(text);
        return row;
    }

    /**
     * Returns the first direct child that is a TextView, or null when there is none.
     */
    private static TextView findVisitorActionLabel(LinearLayout action) {
        for (int i = 0; i < action.getChildCount(); i++) {
            View child = action.getChildAt(i);
            if (child instanceof TextView) return (TextView) child;
        }
        return null;
    }

    /**
     * Keeps the content description in step with the visible label text.
     */
    private static void updateVisitorActionText(LinearLayout action, String text) {
        TextView label = findVisitorActionLabel(action);
        if (label != null) label.setText(text);
        action.setContentDescription(text);
    }

    /**
     * Recolors a visitor action for the viewed user's style. The background becomes that style's
     * gradient with 16dp corners, and both icon and text take the color readableText picks for the
     * style.
     */
    private static void styleVisitorAction(LinearLayout action, String style, MainActivity activity) {
        int color = RiderGemArtwork.readableText(style);
        action.setBackground(background(style, activity.dp(16)));
        for (int i = 0; i < action.getChildCount(); i++) {
            View child = action.getChildAt(i);
            if (child instanceof RiderNavIcon) ((RiderNavIcon) child).setInkColor(color);
            else if (child instanceof TextView) ((TextView) child).setTextColor(color);
        }
    }

    /**
     * Builds {"action":"get","userId":uid}, the request for another user's premium profile.
     */
    static JSONObject getUser(String uid) {
        JSONObject value = command("get");
        try { value.put("userId", uid); } catch (Exception ignored) {}
        return value;
    }

    /**
     * Linear lookup in the parallel arrays; an unknown style yields "Rider".
     */
    private static String label(String style) {
        for (int i = 0; i < STYLES.length; i++) if (STYLES[i].equals(style)) return LABELS[i];
        return "Rider";
    }

    /**
     * Linear lookup in the parallel arrays; an unknown badge yields "Premium". Used in the
     * picker's identity line.
     */
    private static String badgeLabel(String badge) {
        for (int i = 0; i < BADGES.length; i++) if (BADGES[i].equals(badge)) return BADGE_LABELS[i];
        return "Premium";
    }

    /**
     * Renders the artwork once into a bitmap of 300x300 for an avatar or 480x250 for a cover, then
     * wraps it with system resources, so the result is a fixed image rather than a live drawable.
     */
    private static Drawable artworkPreview(String style, String pattern, String frame, boolean avatar) {
        Bitmap bitmap = Bitmap.createBitmap(avatar ? 300 : 480, avatar ? 300 : 250, Bitmap.Config.ARGB_8888);
        RiderGemArtwork drawable = new RiderGemArtwork(style, pattern, frame, avatar);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /**
     * Loads the own RiderPro entitlement first. The uid captured at the start is compared after
     * each reply, so a reply that lands after an account switch is dropped. A splittable frame id
     * from the entitlement seeds the picker; otherwise the premium profile's style, pattern and
     * frame do, and failing that rider, facets and royal.
     */
    static void openProFrames(MainActivity activity, String currentFrame) {
        String uid = activity.myUid();
        RiderProAccess.own(true, (entitlement, entitlementError) -> {
            if (!Objects.equals(uid, activity.myUid())) return;
            // A request error and an inactive membership both stop here; the message shows the
            // error text when there is one.
            if (entitlementError != null || !RiderProAccess.ownActive()) {
                activity.message(entitlementError == null
                    ? RiderLanguage.t("RiderPro üyeliği gerekli.") : entitlementError);
                return;
            }
            // currentFrame is the fallback when the entitlement has no frame field. A null from
            // parts() sends the flow to the premium profile instead.
            String[] parsed = RiderProFrame.parts(entitlement.optString("frame", currentFrame));
            if (parsed != null) {
                proFramePicker(activity, uid, parsed);
                return;
            }
            RiderPremiumApi.profileRequest(command("get"), (premium, error) -> {
                if (!Objects.equals(uid, activity.myUid())) return;
                // Slot order is style, pattern, frame, the same order signature() takes.
                String[] selected = {"rider", "facets", "royal"};
                // Fields missing from an active profile keep their defaults one by one; an error
                // or inactive profile keeps all three.
                if (error == null && premium != null && premium.optBoolean("active")) {
                    selected[0] = premium.optString("style", selected[0]);
                    selected[1] = premium.optString("pattern", selected[1]);
                    selected[2] = premium.optString("frame", selected[2]);
                }
                proFramePicker(activity, uid, selected);
            });
        });
    }

    /**
     * Edits a three-slot selection (style, pattern, frame) held in the caller's array. Each tap
     * updates one slot and re-renders the live preview of cover, cover overlay and avatar ring
     * from the combined signature id. Saving sends only that id.
     */
    private static void proFramePicker(
        MainActivity activity,
        String uid,
        String[] selected
    ) {
        Dialog dialog = new Dialog(activity);
        RiderStyle.Theme t = activity.currentTheme();
        LinearLayout root = RiderPanels.panel(activity,
            "RiderPro · Signature Edition", dialog::dismiss);
        root.addView(activity.polishedText(RiderLanguage.t(
            "Profil ve kapak aynı set · Signature mücevher işçiliği"), 12, t.muted, false));

        // Cover and overlay are stacked at the same 76dp height. The 64dp avatar box sits
        // bottom-left with the 44dp photo centered and the ring drawn over it.
        FrameLayout preview = new FrameLayout(activity);
        View cover = new View(activity);
        preview.addView(cover, new FrameLayout.LayoutParams(-1, activity.dp(76)));
        View preciousRing = new View(activity);
        preview.addView(preciousRing, new FrameLayout.LayoutParams(-1, activity.dp(76)));
        FrameLayout avatarFrame = new FrameLayout(activity);
        FrameLayout.LayoutParams avatarParams = new FrameLayout.LayoutParams(
            activity.dp(64), activity.dp(64), Gravity.BOTTOM | Gravity.START);
        avatarParams.leftMargin = activity.dp(12);
        preview.addView(avatarFrame, avatarParams);
        ImageView avatar = new ImageView(activity);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setBackground(RiderStyle.rounded(activity, t.surface, 29));
        avatar.setClipToOutline(true);
        // Any failure while decoding the stored photo leaves the avatar empty instead of stopping
        // the picker.
        try {
            byte[] bytes = android.util.Base64.decode(activity.profilePhotoBase64, android.util.Base64.DEFAULT);
            avatar.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (Exception ignored) {}
        avatarFrame.addView(avatar, new FrameLayout.LayoutParams(activity.dp(44), activity.dp(44), Gravity.CENTER));
        View avatarRing = new View(activity);
        avatarFrame.addView(avatarRing, new FrameLayout.LayoutParams(-1, -1));
        root.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(100)));

        // values and names are indexed by category, and the category index also equals the slot in
        // selected, so tab i edits selected[i].
        String[][] values = new String[3][];
        values[0] = STYLES;
        values[1] = PATTERNS;
        // Copies FRAMES with one extra slot so the shared array is not changed. For example, 12
        // frames become 13 with "slim" at index 12, and names[2] gets its label at that same
        // index.
        values[2] = Arrays.copyOf(FRAMES, FRAMES.length + 1);
        values[2][FRAMES.length] = "slim";
        String[][] names = new String[3][];
        names[0] = LABELS;
        names[1] = PATTERN_NAMES;
        names[2] = Arrays.copyOf(FRAME_NAMES, FRAME_NAMES.length + 1);
        names[2][FRAME_NAMES.length] = "İnce";
        // One-element arrays let the listener lambdas change the active tab and reach render.
        int[] category = {0};
        LinearLayout tabRow = new LinearLayout(activity);
        root.addView(tabRow);
        Button[] tabs = new Button[3];
        String[] tabNames = {"Renkler", "Işık işçiliği", "Metal işçiliği"};
        android.widget.ScrollView scroller = RiderPanels.boundedScroll(activity, 250);
        LinearLayout list = activity.column(0, 4);
        scroller.addView(list);
        root.addView(scroller, new LinearLayout.LayoutParams(-1, -2));

        // A holder is needed because the tab listeners are created before render exists and call
        // it later.
        Runnable[] render = new Runnable[1];
        for (int index = 0; index < tabs.length; index++) {
            final int item = index;
            Button tab = activity.polishedButton(tabNames[index], t.surface, t.accentSoft,
                t.accent, () -> {
                    category[0] = item;
                    render[0].run();
                });
            tab.setTextSize(11);
            tab.setPadding(0, 0, 0, 0);
            tabs[index] = tab;
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, activity.dp(42), 1);
            params.setMargins(activity.dp(2), 0, activity.dp(2), 0);
            tabRow.addView(tab, params);
        }
        // Rebuilds everything from selected: preview drawables, the tab highlight, and a grid of
        // three cells per row. Each cell previews the current selection with only the active slot
        // swapped.
        render[0] = () -> {
            String id = RiderProFrame.signature(selected[0], selected[1], selected[2]);
            cover.setBackground(RiderProFrame.cover(id, activity));
            preciousRing.setBackground(new RiderProFrame(activity, id, false));
            avatarRing.setBackground(new RiderProFrame(activity, id, true));
            int active = category[0];
            for (int i = 0; i < tabs.length; i++) {
                tabs[i].setSelected(i == active);
                tabs[i].setBackground(RiderStyle.signature(activity,
                    i == active ? t.accentSoft : t.surface, t.accent));
            }
            list.removeAllViews();
            // Rows of three: 9 styles give rows at 0, 3 and 6. 13 frames end with a row holding
            // one cell, which weight 1 stretches to the full width.
            for (int start = 0; start < values[active].length; start += 3) {
                LinearLayout row = new LinearLayout(activity);
                list.addView(row);
                for (int index = start; index < Math.min(start + 3, values[active].length); index++) {
                    String value = values[active][index];
                    boolean use = value.equals(selected[active]);
                    // A clone, so swapping the sample's slot for the cell preview leaves selected
                    // untouched.
                    String[] sample = selected.clone();
                    sample[active] = value;
                    LinearLayout item = activity.column(3, 2);
                    item.setGravity(Gravity.CENTER);
                    item.setBackground(RiderStyle.signature(activity,
                        use ? t.accentSoft : t.surface, t.accent));
                    View frame = new View(activity);
                    frame.setBackground(new RiderProFrame(activity,
                        RiderProFrame.signature(sample[0], sample[1], sample[2]), true));
                    item.addView(frame, new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
                    TextView label = activity.polishedText((use ? "✓ " : "") + names[active][index],
                        11, t.ink, true);
                    label.setGravity(Gravity.CENTER);
                    item.addView(label);
                    LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, activity.dp(76), 1);
                    params.setMargins(activity.dp(2), activity.dp(2),
                        activity.dp(2), activity.dp(2));
                    row.addView(item, params);
                    // active and value are fixed per cell, so the click writes the slot and value
                    // this cell was built for and then re-renders.
                    item.setOnClickListener(v -> {
                        selected[active] = value;
                        render[0].run();
                    });
                }
            }
        };
        // The constructor's click action is empty; the real handler is set below so it can refer
        // to save itself.
        Button save = activity.polishedButton("RiderPro tasarımını uygula", t.accentSoft,
            t.accentSoft, t.accent, () -> {});
        root.addView(save);
        save.setOnClickListener(v -> {
            // If another account is now signed in, the dialog closes without saving.
            if (!Objects.equals(uid, activity.myUid())) { dialog.dismiss(); return; }
            // Disabled until the reply arrives so repeated taps do not send duplicate saves.
            save.setEnabled(false);
            // The body is the "frame" RiderPro body with its frame field set to the signature id
            // built from the three slots.
            RiderPremiumApi.riderProRequest(RiderProAccess.value(
                RiderProAccess.body("frame"), "frame",
                RiderProFrame.signature(selected[0], selected[1], selected[2])),
                (response, error) -> {
                    // Dropped if the dialog was closed or the account changed meanwhile.
                    if (!dialog.isShowing() || !Objects.equals(uid, activity.myUid())) return;
                    save.setEnabled(true);
                    if (error != null) activity.message(error);
                    else {
                        // Invalidates the cached entitlement so the next read fetches the new
                        // frame, then reopens the own profile.
                        RiderProAccess.invalidateOwn();
                        dialog.dismiss();
                        activity.showMyProfile();
                    }
                });
        });
        // First render fills the preview and grid before the panel is shown.
        render[0].run();
        RiderPanels.showPanel(activity, dialog, root);
    }

    /**
     * Edits four slots seeded from the profile with defaults: style, badge, pattern, frame. The
     * four tabs map to slots through fieldByCategory, so the tab order (colors, cover, rings,
     * badges) differs from the slot order. Save sends set-style with all four slots and runs after
     * on success.
     */
    private static void stylePicker(MainActivity activity, JSONObject profile, Runnable after) {
        Dialog dialog = new Dialog(activity);
        RiderStyle.Theme t = activity.currentTheme();
        LinearLayout root = RiderPanels.panel(activity, "Koleksiyonlarım", dialog::dismiss);
        String uid = activity.myUid();
        String[] selected = {
            profile.optString("style", "rider"), profile.optString("badge", "premium"),
            profile.optString("pattern", "facets"), profile.optString("frame", "royal")};
        // values, names and tabNames share the category index.
        String[][] values = {STYLES, PATTERNS, FRAMES, BADGES};
        String[][] names = {LABELS, PATTERN_NAMES, FRAME_NAMES, BADGE_LABELS};
        // Category to slot: 0 style to 0, 1 cover pattern to 2, 2 frame to 3, 3 badge to 1. For
        // example, a tap on tab 1 writes selected[2].
        int[] fieldByCategory = {0, 2, 3, 1};
        int[] category = {0};
        FrameLayout preview = new FrameLayout(activity);
        View cover = new View(activity);
        preview.addView(cover, new FrameLayout.LayoutParams(-1, activity.dp(74)));
        ImageView portrait = new ImageView(activity);
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        portrait.setBackground(RiderStyle.rounded(activity, t.surface, 28));
        portrait.setClipToOutline(true);
        try {
            byte[] bytes = android.util.Base64.decode(activity.profilePhotoBase64, android.util.Base64.DEFAULT);
            portrait.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } catch (Exception ignored) {}
        // Portrait is 48dp at left 16 and bottom 4; the ring below is 56dp at left 12 and bottom
        // 0. Both centers land 40dp from the left and 28dp from the bottom, so the ring surrounds
        // the photo.
        FrameLayout.LayoutParams profileSize =
            new FrameLayout.LayoutParams(activity.dp(48), activity.dp(48), Gravity.BOTTOM | Gravity.LEFT);
        profileSize.leftMargin = activity.dp(16);
        profileSize.bottomMargin = activity.dp(4);
        preview.addView(portrait, profileSize);
        View preciousRing = new View(activity);
        FrameLayout.LayoutParams ringSize = new FrameLayout.LayoutParams(activity.dp(56), activity.dp(56), Gravity.BOTTOM | Gravity.LEFT);
        ringSize.leftMargin = activity.dp(12);
        preview.addView(preciousRing, ringSize);
        TextView identity = activity.polishedText("", 13, t.ink, true);
        FrameLayout.LayoutParams identitySize =
            new FrameLayout.LayoutParams(-1, activity.dp(32), Gravity.BOTTOM);
        // The text starts at 78dp, just past the ring's right edge at 12 + 56 = 68dp.
        identitySize.leftMargin = activity.dp(78);
        preview.addView(identity, identitySize);
        root.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(108)));

        LinearLayout tabRow = new LinearLayout(activity);
        root.addView(tabRow);
        Button[] tabs = new Button[4];
        String[] tabNames = {"Renkler", "Kapak", "Halkalar", "Rozetler"};
        ScrollView categoryScroller = RiderPanels.boundedScroll(activity, 300);
        LinearLayout choices = activity.column(0, 4);
        categoryScroller.addView(choices);
        root.addView(categoryScroller, new LinearLayout.LayoutParams(-1, -2));
        // Hidden until a save fails, then shows the error inside the dialog so the user can retry.
        TextView notice = activity.polishedText("", 12, t.muted, false);
        notice.setVisibility(View.GONE);
        root.addView(notice);

        Runnable[] render = new Runnable[1];
        // Cover and ring use the same style, pattern and frame; the avatar flag is false for the
        // cover and true for the ring. The badge appears only in the identity line.
        Runnable showPreview = () -> {
            cover.setBackground(new RiderGemArtwork(selected[0], selected[2], selected[3], false));
            preciousRing.setBackground(new RiderGemArtwork(selected[0], selected[2], selected[3], true));
            identity.setText(activity.profileDisplayName() + " · " + badgeLabel(selected[1]));
        };
        for (int index = 0; index < tabs.length; index++) {
            final int item = index;
            Button tab = activity.polishedButton(tabNames[index], t.surface, t.accentSoft, t.accent, () -> {
                category[0] = item;
                render[0].run();
            });
            tab.setTextSize(11);
            tab.setPadding(0, 0, 0, 0);
            tabs[index] = tab;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(48), 1);
            if (index > 0) params.leftMargin = activity.dp(3);
            tabRow.addView(tab, params);
        }
        render[0] = () -> {
            showPreview.run();
            int active = category[0];
            int field = fieldByCategory[active];
            // Cover patterns use two columns of taller 92dp cells with 86dp-wide previews. The
            // other tabs use three columns of 84dp cells with 42dp squares.
            int columns = active == 1 ? 2 : 3;
            for (int index = 0; index < tabs.length; index++) {
                tabs[index].setSelected(index == active);
                tabs[index].setBackground(RiderStyle.signature(activity,
                    index == active ? t.accentSoft : t.surface, t.accent));
            }
            choices.removeAllViews();
            // Scrolls back to the top because the content was replaced.
            categoryScroller.scrollTo(0, 0);
            // Each line holds exactly columns cells. Missing cells become empty views with the
            // same weight so the last line keeps the grid width. For example, 8 patterns in 2
            // columns fill 4 lines, while 4 badges in 3 columns leave 2 blanks on the second line.
            for (int row = 0; row < values[active].length; row += columns) {
                LinearLayout line = new LinearLayout(activity);
                choices.addView(line, new LinearLayout.LayoutParams(-1, -2));
                for (int column = row; column < row + columns; column++) {
                    int height = activity.dp(active == 1 ? 92 : 84);
                    LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, height, 1);
                    if (column > row) cell.leftMargin = activity.dp(4);
                    if (column >= values[active].length) {
                        line.addView(new View(activity), cell);
                        continue;
                    }
                    int itemIndex = column;
                    String value = values[active][itemIndex];
                    String label = names[active][itemIndex];
                    // Only the founder badge can be locked, and only for non-super-admins; it is
                    // still drawn but choose refuses it.
                    boolean locked = active == 3 && value.equals("founder")
                        && !activity.isSuperAdmin();
                    // Compares against the slot this tab maps to, not the tab index.
                    boolean selectedState = value.equals(selected[field]);
                    LinearLayout card = activity.column(4, 2);
                    card.setGravity(Gravity.CENTER);
                    card.setBackground(RiderStyle.signature(activity,
                        selectedState ? t.accentSoft : t.surface, t.accent));
                    line.addView(card, cell);
                    View visual;
                    if (active == 3) {
                        int badgeIcon = locked ? 10
                            : value.equals("founder") ? 40
                            : 44;
                        visual = new RiderNavIcon(activity, badgeIcon, t.accent);
                    } else {
                        ImageView swatch = new ImageView(activity);
                        swatch.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The swatch shows the current selection with only the active part
                        // replaced; it is drawn as avatar artwork on every tab except the cover
                        // tab.
                        String style = active == 0 ? value : selected[0];
                        String pattern = active == 1 ? value : selected[2];
                        String frame = active == 2 ? value : selected[3];
                        swatch.setImageDrawable(new RiderGemArtwork(style, pattern, frame,
                            active != 1));
                        visual = swatch;
                    }
                    int visualWidth = activity.dp(active == 1 ? 86 : 42);
                    card.addView(visual, new LinearLayout.LayoutParams(visualWidth, activity.dp(42)));
                    TextView caption = activity.polishedText((selectedState ? "✓ " : "") + label,
                        11, t.ink, true);
                    caption.setGravity(Gravity.CENTER);
                    card.addView(caption);
                    // Screen readers hear the lock state that the icon shows visually.
                    card.setContentDescription(label + (locked ? " · Kilitli" : ""));
                    card.setFocusable(true);
                    // Shared by the tap and by the long-press popup's button; for a locked badge
                    // it only shows a message and leaves selected unchanged.
                    Runnable choose = () -> {
                        if (locked) {
                            activity.message("Kurucu rozeti yalnızca kurucu hesabına açıktır.");
                            return;
                        }
                        selected[field] = value;
                        render[0].run();
                    };
                    card.setOnClickListener(v -> choose.run());
                    // A long press opens an anchored detail popup with a larger preview (badges
                    // have none), a rarity note and a select button.
                    card.setOnLongClickListener(v -> {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        LinearLayout detail = activity.column(8, 6);
                        detail.setBackground(RiderStyle.outlined(activity, t.surface, 12));
                        detail.addView(activity.polishedText(label, 15, t.ink, true));
                        if (active != 3) {
                            ImageView large = new ImageView(activity);
                            large.setScaleType(ImageView.ScaleType.FIT_XY);
                            large.setImageDrawable(new RiderGemArtwork(
                                active == 0 ? value : selected[0],
                                active == 1 ? value : selected[2],
                                active == 2 ? value : selected[3],
                                active != 1));
                            detail.addView(large, new LinearLayout.LayoutParams(-1, activity.dp(92)));
                        }
                        detail.addView(activity.polishedText(RiderLanguage.t(locked ? "Kurucu hesabına özel"
                            : "Aktif Premium · Nadirlik henüz belirlenmedi"),
                            12, t.muted, false));
                        // A holder because the button's action is built before the popup exists.
                        // The popup is dismissed before choose, since render removes the card it
                        // is anchored to.
                        PopupWindow[] popupHolder = new PopupWindow[1];
                        Button selectInside = activity.polishedButton(locked ? "Kilitli"
                            : RiderLanguage.t("Seç"), t.accentSoft, t.accentSoft, t.accent,
                            () -> {
                                if (popupHolder[0] != null) popupHolder[0].dismiss();
                                choose.run();
                            });
                        selectInside.setEnabled(!locked);
                        detail.addView(selectInside, new LinearLayout.LayoutParams(-1, activity.dp(48)));
                        // The popup is 244dp wide; badges use a shorter 142dp height since they
                        // have no large preview.
                        popupHolder[0] = RiderPanels.anchored(activity, v, detail, activity.dp(244),
                            activity.dp(active == 3 ? 142 : 234));
                        return true;
                    });
                }
            }
        };
        LinearLayout actionRow = new LinearLayout(activity);
        root.addView(actionRow);
        // Resets the four slots locally; nothing is saved until Kaydet.
        Button defaults = activity.polishedButton("Varsayılana Dön", t.surface, t.accentSoft, t.accent, () -> {
            selected[0] = "rider"; selected[1] = "premium";
            selected[2] = "facets"; selected[3] = "royal";
            render[0].run();
        });
        // The constructor's empty action is replaced below so the handler can disable add itself.
        Button add = activity.polishedButton("Kaydet", t.accentSoft, t.accentSoft, t.accent, () -> {});
        actionRow.addView(defaults, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        LinearLayout.LayoutParams addSize = new LinearLayout.LayoutParams(0, activity.dp(48), 1);
        addSize.leftMargin = activity.dp(6);
        actionRow.addView(add, addSize);
        add.setOnClickListener(v -> {
            // If another account is now signed in, the dialog closes without saving.
            if (!Objects.equals(uid, activity.myUid())) { dialog.dismiss(); return; }
            JSONObject request = command("set-style");
            try {
                request.put("style", selected[0]); request.put("badge", selected[1]);
                request.put("pattern", selected[2]); request.put("frame", selected[3]);
            } catch (Exception ignored) {}
            add.setEnabled(false);
            RiderPremiumApi.profileRequest(request, (response, error) -> {
                // Dropped once dismissed or after an account change. On error the dialog stays
                // open with the notice shown.
                if (!dialog.isShowing() || !Objects.equals(uid, activity.myUid())) return;
                add.setEnabled(true);
                if (error != null) { notice.setText(error); notice.setVisibility(View.VISIBLE); }
                else { dialog.dismiss(); after.run(); activity.message("Premium tasarım kaydedildi"); }
            });
        });
        render[0].run();
        RiderPanels.showPanel(activity, dialog, root);
    }

    /**
     * Result handed out by recordDraft: the recorded file as Base64 without line wraps, and its
     * length in whole seconds from 1 to 15.
     */
    static final class VoiceDraft {
        final String encoded;
        final int seconds;

        VoiceDraft(String encoded, int seconds) {
            this.encoded = encoded;
            this.seconds = seconds;
        }
    }

    /**
     * Records a clip locally without uploading it. The user records, may listen, and Ekle hands a
     * VoiceDraft to accepted and closes. The recorder and temp file are held in arrays and
     * released by cleanup from the dismiss listener, however the dialog closes.
     */
    static void recordDraft(MainActivity activity, java.util.function.Consumer<VoiceDraft> accepted) {
        Dialog dialog = new Dialog(activity);
        LinearLayout root = RiderPanels.panel(activity, "Sesli Biyografi Kaydı", dialog::dismiss);
        TextView timer = activity.polishedText("00:00 / 00:15", 21, RiderStyle.theme(activity).accent, true);
        timer.setGravity(Gravity.CENTER);
        root.addView(timer);
        TextView hint = activity.polishedText(RiderLanguage.t(
            "15 saniyeye kadar ses kaydet. Eklemeden önce dinleyebilirsin."), 13, RiderStyle.theme(activity).muted, false);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint);
        TextView waveform = activity.polishedText("▁ ▃ ▅ ▂ ▆ ▄ ▂ ▅ ▃ ▁", 20, RiderStyle.theme(activity).accent, true);
        waveform.setGravity(Gravity.CENTER);
        root.addView(waveform);
        Button record = activity.polishedButton("Kayda Başla", RiderStyle.theme(activity).accent,
            RiderStyle.theme(activity).accent, RiderStyle.theme(activity).onAccent, () -> {});
        Button listen = activity.polishedButton(RiderLanguage.t("Dinle"),
            RiderStyle.theme(activity).surface,
            RiderStyle.theme(activity).accentSoft, RiderStyle.theme(activity).accent, () -> {});
        RiderNavIcon.label(listen, 18, listen.getCurrentTextColor(), 16);
        Button add = activity.polishedButton(RiderLanguage.t("Ekle"),
            RiderStyle.theme(activity).surface,
            RiderStyle.theme(activity).accentSoft, RiderStyle.theme(activity).accent, () -> {});
        root.addView(record, new LinearLayout.LayoutParams(-1, activity.dp(47)));
        LinearLayout buttonsView = new LinearLayout(activity);
        LinearLayout.LayoutParams membersLp = new LinearLayout.LayoutParams(-1, activity.dp(47));
        membersLp.topMargin = activity.dp(8);
        root.addView(buttonsView, membersLp);
        buttonsView.addView(listen, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams aLp =
                new LinearLayout.LayoutParams(0, -1, 1);
        aLp.leftMargin = activity.dp(9);
        buttonsView.addView(add, aLp);
        // Listen and add stay disabled until a recording of at least 900 ms finishes.
        listen.setEnabled(false);
        add.setEnabled(false);

        android.media.MediaRecorder[] recorderHolder = {null};
        File[] fileHolder = {null};
        long[] startTime = {0};
        int[] duration = {0};
        Runnable[] tick = {null};
        // Cancels the tick, stops and releases any live recorder, and deletes the temp file.
        // stop() may throw when nothing usable was recorded, so it is caught and release still
        // runs.
        Runnable cleanup = () -> {
            if (tick[0] != null) UI.removeCallbacks(tick[0]);
            if (recorderHolder[0] != null) {
                try { recorderHolder[0].stop(); } catch (Exception ignored) {}
                recorderHolder[0].release(); recorderHolder[0] = null;
            }
            if (fileHolder[0] != null) { fileHolder[0].delete(); fileHolder[0] = null; }
        };
        Runnable[] stopAction = {null};
        // Ends a recording and returns if none is running. A failed stop() or under 900 ms counts
        // as too short and keeps listen and add disabled. Otherwise seconds round up and clamp to
        // 1 to 15, so 4,200 ms gives 5 and 15,180 ms gives 15.
        stopAction[0] = () -> {
            if (recorderHolder[0] == null) return;
            long elapsed = SystemClock.elapsedRealtime() - startTime[0];
            if (tick[0] != null) UI.removeCallbacks(tick[0]);
            boolean ok = true;
            try { recorderHolder[0].stop(); } catch (Exception e) { ok = false; }
            recorderHolder[0].release(); recorderHolder[0] = null;
            record.setText("Yeniden Kaydet");
            if (!ok || elapsed < 900) {
                hint.setText(RiderLanguage.t("Kayıt en az bir saniye olmalı. Yeniden dene."));
                listen.setEnabled(false); add.setEnabled(false); return;
            }
            duration[0] = Math.max(1, Math.min(15, (int) Math.ceil(elapsed / 1000.0)));
            timer.setText(String.format(Locale.ROOT, "00:%02d / 00:15", duration[0]));
            hint.setText(RiderLanguage.t(
                "Kaydı dinleyebilir veya Ekle ile biyografine yerleştirebilirsin."));
            listen.setEnabled(true); add.setEnabled(true);
        };
        // Refreshes the timer about every 230 ms with whole seconds, rounded down and capped at
        // 15, and calls stopAction once 15,000 ms have passed. It stops rescheduling when the
        // recorder has been cleared.
        tick[0] = new Runnable() {
            @Override public void run() {
                if (recorderHolder[0] == null) return;
                long elapsed = SystemClock.elapsedRealtime() - startTime[0];
                int seconds = Math.min(15, (int) (elapsed / 1000));
                timer.setText(String.format(Locale.ROOT, "00:%02d / 00:15", seconds));
                if (elapsed >= 15000) stopAction[0].run();
                else UI.postDelayed(this, 230);
            }
        };
        // The same button starts and stops. Without the microphone permission it asks for it and
        // expects another tap, since the permission result is not awaited here.
        record.setOnClickListener(v -> {
            if (recorderHolder[0] != null) { stopAction[0].run(); return; }
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7431);
                hint.setText("Mikrofon izni verip yeniden dokun."); return;
            }
            try {
                // Any earlier draft file is deleted before a new temp file replaces it.
                if (fileHolder[0] != null) fileHolder[0].delete();
                fileHolder[0] = File.createTempFile("rider-bio-draft-", ".m4a", activity.getCacheDir());
                // From API 31 the recorder takes the context; older releases use the no-argument
                // constructor.
                android.media.MediaRecorder mediaRecorder = Build.VERSION.SDK_INT >= 31
                        ? new android.media.MediaRecorder(activity) : new android.media.MediaRecorder();
                // Source, format and encoder are set in the order MediaRecorder requires before
                // prepare(). At 32,000 bits per second, 15 seconds is about 32,000 × 15 / 8 =
                // 60,000 bytes of audio, below the 135,000-byte limit.
                mediaRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioEncodingBitRate(32000);
                mediaRecorder.setAudioSamplingRate(16000);
                mediaRecorder.setOutputFile(fileHolder[0].getAbsolutePath());
                mediaRecorder.prepare(); mediaRecorder.start();
                recorderHolder[0] = mediaRecorder;
                startTime[0] = SystemClock.elapsedRealtime();
                record.setText(RiderLanguage.t("Kaydı Bitir"));
                listen.setEnabled(false); add.setEnabled(false);
                UI.post(tick[0]);
            } catch (Exception e) {
                // A failure at any step cleans up, which also deletes the temp file just created.
                cleanup.run();
                hint.setText(RiderLanguage.t("Mikrofon kaydı başlatılamadı."));
            }
        });
        // Plays the local file with a new MediaPlayer per tap. Listen stays disabled during
        // playback, and the player is released on completion or error.
        listen.setOnClickListener(v -> {
            if (fileHolder[0] == null) return;
            try {
                MediaPlayer player = new MediaPlayer();
                player.setDataSource(fileHolder[0].getAbsolutePath());
                player.setOnCompletionListener(p -> { p.release(); listen.setEnabled(true); });
                player.setOnErrorListener((p, w, e) -> { p.release(); listen.setEnabled(true); return true; });
                player.prepare(); player.start(); listen.setEnabled(false);
            } catch (Exception e) { listen.setEnabled(true); }
        });
        add.setOnClickListener(v -> {
            // Ignored while recording or before any file exists.
            if (recorderHolder[0] != null || fileHolder[0] == null) return;
            try {
                byte[] bytes = java.nio.file.Files.readAllBytes(fileHolder[0].toPath());
                // The limit applies to raw bytes. Base64 adds a third, so an accepted draft is at
                // most about 180,000 characters.
                if (bytes.length > 135_000) {
                    hint.setText(RiderLanguage.t("Kayıt 135 KB sınırını aştı. Yeniden kaydet."));
                    return;
                }
                // Dismissing after accept triggers cleanup, which deletes the file; the draft
                // keeps only the encoded string.
                accepted.accept(new VoiceDraft(android.util.Base64.encodeToString(bytes,
                    android.util.Base64.NO_WRAP), duration[0]));
                dialog.dismiss();
            } catch (Exception e) {
                hint.setText(RiderLanguage.t("Kayıt okunamadı."));
            }
        });
        // Every way of closing runs cleanup, so no recorder or temp file outlives the dialog.
        dialog.setOnDismissListener(d -> cleanup.run());
        RiderPanels.showPanel(activity, dialog, root);
    }

    /**
     * Manages the saved voice bio directly on the server: plays the current one, records a new one
     * that is uploaded as soon as recording stops, and deletes it. after runs after a successful
     * upload or delete.
     */
    static void voiceSheet(MainActivity activity, Runnable after) {
        Dialog dialog = new Dialog(activity);
        LinearLayout root = RiderPanels.panel(activity, "Sesli Biyografi", null);
        TextView info = activity.polishedText(RiderLanguage.t(
            "En fazla 15 saniye, AAC ses kaydı. Ses yalnızca sen başlattığında kaydedilir."), 13,
            RiderStyle.theme(activity).muted, false);
        root.addView(info);
        Button playOwn = new Button(activity);
        playOwn.setText(RiderLanguage.t("Mevcut Kaydı Dinle"));
        playOwn.setAllCaps(false);
        playOwn.setEnabled(false);
        root.addView(playOwn, new LinearLayout.LayoutParams(-1, activity.dp(44)));
        // The play button stays disabled unless the server already holds a non-empty voice; a JSON
        // null is read as empty.
        RiderPremiumApi.profileRequest(command("get"), (response, error) -> {
            if (!dialog.isShowing() || error != null || response == null) return;
            String encoded = response.isNull("voiceBase64") ? "" : response.optString("voiceBase64", "");
            if (!encoded.isEmpty()) {
                playOwn.setEnabled(true);
                playOwn.setOnClickListener(v -> playEncoded(activity, encoded, playOwn));
            }
        });
        Button record = new Button(activity);
        Button delete = new Button(activity);
        record.setText(RiderLanguage.t("Kaydı Başlat"));
        record.setAllCaps(false);
        delete.setText("Sesli Biyografiyi Sil");
        delete.setAllCaps(false);
        root.addView(record, new LinearLayout.LayoutParams(-1, activity.dp(44)));
        root.addView(delete, new LinearLayout.LayoutParams(-1, activity.dp(44)));
        // Holders for the recorder, temp file, start time, stop action and timeout, plus a saving
        // flag. While an upload runs, that flag blocks stop, delete and dismiss cleanup.
        MediaRecorder[] recorder = {null};
        File[] audioFile = {null};
        long[] started = {0};
        Runnable[] stop = {null};
        Runnable[] timeout = {null};
        boolean[] saving = {false};
        // Cancels the timeout, stops and releases any recorder (logging a failed stop), and
        // deletes the temp file.
        Runnable cleanup = () -> {
            if (timeout[0] != null) UI.removeCallbacks(timeout[0]);
            if (recorder[0] != null) {
                try { recorder[0].stop(); } catch (Exception ignored) {
                    Log.w("RiderChat", "RiderPremiumProfile:478", ignored);
                }
                recorder[0].release(); recorder[0] = null;
            }
            if (audioFile[0] != null) { audioFile[0].delete(); audioFile[0] = null; }
        };
        // Stops and uploads; ignored with no recorder or while saving. A failed stop cleans up and
        // reports. Under 900 ms or with no file it cleans up too. Otherwise seconds round up and
        // clamp, so 900 ms gives 1 and 14,100 ms gives 15.
        stop[0] = () -> {
            if (recorder[0] == null || saving[0]) return;
            long duration = SystemClock.elapsedRealtime() - started[0];
            record.setText(RiderLanguage.t("Kaydı Başlat"));
            if (timeout[0] != null) UI.removeCallbacks(timeout[0]);
            try { recorder[0].stop(); }
            catch (Exception e) { cleanup.run(); info.setText(RiderLanguage.t("Kayıt tamamlanamadı. Tekrar dene.")); return; }
            // cleanup may already have released the recorder
            finally { if (recorder[0] != null) { recorder[0].release(); recorder[0] = null; } }
            if (duration < 900 || audioFile[0] == null) {
                cleanup.run(); info.setText(RiderLanguage.t("Kayıt en az 1 saniye olmalı.")); return;
            }
            // saving and a disabled record button keep a second tap or the timeout from starting
            // another upload.
            saving[0] = true; record.setEnabled(false);
            info.setText(RiderLanguage.t("Sesli biyografi yükleniyor…"));
            File out = audioFile[0];
            int seconds = Math.max(1, Math.min(15, (int) Math.ceil(duration / 1000.0)));
            // The file is read and Base64-encoded off the main thread; each outcome posts back to
            // UI to reset saving, re-enable record and clean up.
            new Thread(() -> {
                try {
                    byte[] bytes = Files.readAllBytes(out.toPath());
                    if (bytes.length > 135_000) {
                        UI.post(() -> { saving[0] = false; record.setEnabled(true); info.setText(RiderLanguage.t("Kayıt çok büyük. Yeniden dene.")); cleanup.run(); });
                        return;
                    }
                    JSONObject request = command("set-voice");
                    request.put("voiceBase64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                    request.put("voiceSeconds", seconds);
                    // The request starts on the main thread. Its callback clears state and deletes
                    // the file even if the dialog has closed, because the dismiss listener skips
                    // cleanup while saving.
                    UI.post(() -> RiderPremiumApi.profileRequest(request, (response, error) -> {
                        saving[0] = false; record.setEnabled(true); cleanup.run();
                        if (!dialog.isShowing()) return;
                        info.setText(error == null ? "Sesli biyografi kaydedildi." : error);
                        if (error == null) {
                            after.run();
                            playOwn.setEnabled(true);
                            // Replays from the uploaded string without fetching it again.
                            playOwn.setOnClickListener(v -> playEncoded(activity, request.optString("voiceBase64", ""), playOwn));
                        }
                    }));
                } catch (Exception e) {
                    UI.post(() -> { saving[0] = false; record.setEnabled(true); cleanup.run(); info.setText(RiderLanguage.t("Ses dosyası okunamadı.")); });
                }
            }).start();
        };
        record.setOnClickListener(v -> {
            // A second tap while recording stops and uploads.
            if (recorder[0] != null) { stop[0].run(); record.setText(RiderLanguage.t("Kaydı Başlat")); return; }
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7431);
                info.setText(RiderLanguage.t("Mikrofon iznini verdikten sonra tekrar Kaydı Başlat'a dokun."));
                return;
            }
            try {
                audioFile[0] = File.createTempFile("rider-voice-bio-", ".m4a", activity.getCacheDir());
                MediaRecorder mediaRecorder = Build.VERSION.SDK_INT >= 31
                        ? new android.media.MediaRecorder(activity) : new android.media.MediaRecorder();
                mediaRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioEncodingBitRate(32000);
                mediaRecorder.setAudioSamplingRate(16000);
                mediaRecorder.setOutputFile(audioFile[0].getAbsolutePath());
                mediaRecorder.prepare(); mediaRecorder.start();
                recorder[0] = mediaRecorder; started[0] = SystemClock.elapsedRealtime();
                info.setText(RiderLanguage.t("Kaydediliyor… 15 saniyede otomatik tamamlanır."));
                record.setText(RiderLanguage.t("Kaydı Bitir ve Kaydet"));
                // The timeout is the stop action itself, posted for 15 seconds. stop removes it,
                // so a manual stop cancels the automatic one.
                timeout[0] = stop[0]; UI.postDelayed(timeout[0], 15_000);
            } catch (Exception e) { cleanup.run(); info.setText(RiderLanguage.t("Mikrofon başlatılamadı.")); }
        });
        // Deletion is refused while recording or uploading.
        delete.setOnClickListener(v -> {
            if (recorder[0] != null || saving[0]) { info.setText(RiderLanguage.t("Önce kaydı tamamla.")); return; }
            RiderPremiumApi.profileRequest(command("delete-voice"), (response, error) -> {
                info.setText(error == null ? "Sesli biyografi silindi." : error);
                if (error == null) {
                    playOwn.setEnabled(false);
                    after.run();
                }
            });
        });
        // While saving, cleanup is left to the upload callbacks so the file is not deleted while
        // the worker thread reads it.
        dialog.setOnDismissListener(v -> { if (!saving[0]) cleanup.run(); });
        RiderPanels.showPanel(activity, dialog, root);
    }

    /**
     * Delegates to RiderSocialTools.playBio, passing the view that reflects playback state.
     */
    static void playEncoded(MainActivity activity, String encoded, TextView status) {
        RiderSocialTools.playBio(activity, encoded, status);
    }
}
