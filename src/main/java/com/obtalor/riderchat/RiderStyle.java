/*
 * Supplies the app's shared look: a saved palette choice, pixel helpers, lazily loaded fonts, and
 * routines that restyle buttons, text fields and alert dialogs. theme(context) reads the stored id
 * from shared preferences on every call, maps old and saver ids, and falls back to WHITE when a
 * paid palette lacks access. dialog, widgetContext, outlined, signature, button, field and show
 * all call it, so views styled after saveTheme pick up the new palette, while views styled earlier
 * keep their colours. Font fields are static and shared by every caller. show(AlertDialog) calls
 * dialog.show() itself and only then restyles the window, title, message, list and buttons that
 * showing creates.
 */
package com.obtalor.riderchat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

final class RiderStyle {
    static final boolean IOS_LOOK = true;

    /**
     * Preference file and key shared by theme() and saveTheme(); both must name the same pair or a
     * saved choice is never read back.
     */
    private static final String PREFERENCES = "riderchat_settings";
    private static final String THEME_KEY = "theme";

    /**
     * Fallback face for the medium and semi-bold getters when the bundled font cannot be loaded.
     */
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * Filled on the first call that has a non-null context; a load failure stores the fallback, so
     * resources are touched at most once per weight.
     */
    private static Typeface cachedRegular;
    private static Typeface cachedMedium;
    private static Typeface cachedSemiBold;
    private static Typeface cachedBold;

    /**
     * Pixels per physical centimetre from xdpi / 2.54; an xdpi outside 100..900 is replaced by
     * 63dp, and the result is clamped to 44..80dp. Example at xdpi 420, density 2.625: 420 / 2.54
     * = 165.35, rounded to 165, which lies between 116 and 210, so 165 is returned.
     */
    static int centimeter(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        int physical = (m.xdpi >= 100 && m.xdpi <= 900)
                ? Math.round(m.xdpi / 2.54f) : dp(context, 63);
        return Math.max(dp(context, 44), Math.min(dp(context, 80), physical));
    }

    /**
     * A null context returns DEFAULT without caching, so a later call with a context can still
     * load the bundled face.
     */
    static Typeface fontRegular(Context c) {
        if (cachedRegular == null && c != null)
            try { cachedRegular = c.getResources().getFont(R.font.inter_regular); }
            catch (RuntimeException ignored) { cachedRegular = Typeface.DEFAULT; }
        return cachedRegular != null ? cachedRegular : Typeface.DEFAULT;
    }
    /**
     * Same pattern as fontRegular, falling back to MEDIUM.
     */
    static Typeface fontMedium(Context c) {
        if (cachedMedium == null && c != null)
            try { cachedMedium = c.getResources().getFont(R.font.inter_medium); }
            catch (RuntimeException ignored) { cachedMedium = MEDIUM; }
        return cachedMedium != null ? cachedMedium : MEDIUM;
    }
    /**
     * Same pattern, also falling back to MEDIUM because no semi-bold system face is used here.
     */
    static Typeface fontSemiBold(Context c) {
        if (cachedSemiBold == null && c != null)
            try { cachedSemiBold = c.getResources().getFont(R.font.inter_semibold); }
            catch (RuntimeException ignored) { cachedSemiBold = MEDIUM; }
        return cachedSemiBold != null ? cachedSemiBold : MEDIUM;
    }
    /**
     * Same pattern, falling back to DEFAULT_BOLD.
     */
    static Typeface fontBold(Context c) {
        if (cachedBold == null && c != null)
            try { cachedBold = c.getResources().getFont(R.font.inter_bold); }
            catch (RuntimeException ignored) { cachedBold = Typeface.DEFAULT_BOLD; }
        return cachedBold != null ? cachedBold : Typeface.DEFAULT_BOLD;
    }

    /**
     * Null views are ignored; the KEYBOARD_TAP constant asks for the light tap pattern.
     */
    static void haptic(View view) {
        if (view != null) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    // Quiet press animation; does not consume the touch.
    static void applyAppleTap(View view) {
        if (view == null) return;
        // A view holds one touch listener, so this replaces any listener set earlier, and a later
        // one replaces this animation.
        view.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            // Press shrinks to 97% at 76% alpha over 85ms; MOVE events are ignored, so dragging
            // off the view keeps the pressed look until UP or CANCEL.
            if (action == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.970f).scaleY(0.970f).alpha(0.76f)
                        .setDuration(85).start();
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).alpha(1f)
                        .setDuration(140).start();
            }
            // Returning false lets the view's own click and pressed-state handling run after the
            // animation starts.
            return false;
        });
    }

    /**
     * Only static members, so instances are blocked.
     */
    private RiderStyle() {}

    /**
     * Half a dp, never below one pixel. Density 3 gives 1.5, rounded to 2; density 0.75 gives
     * 0.375, rounded to 0 and raised to 1.
     */
    static int hairline(Context context) {
        return Math.max(1, Math.round(context.getResources().getDisplayMetrics().density * 0.5f));
    }

    /**
     * Each constant carries the id that saveTheme stores and theme() matches, a label, a dark flag
     * that drives system bar icons and dialog or widget styling, and thirteen colour ints in the
     * column order listed below.
     */
    enum Theme {
        // id, label, dark, page, surface, ink, muted, line, control, accent,
        // accentSoft, onAccent, danger, dangerSoft, green, greenSoft
        PURPLE("purple", "Mor", false,   -988420, -1976840, -15330780, -9739388, -3753752, -1515527, -10987818, -3161098, -1, -50384, -5142, -13318311, -1377810),
        WHITE("white", "Beyaz", false,   -855305, -1, -16777216, -7434605, -3750200, -1710614, -16745729, -1707521, -1, -50384, -5142, -13318311, -1377810),
        BLACK("black", "Siyah", true,    -16777216, -14935010, -1, -7434605, -13092806, -13882322, -3026474, -13882322, -16777216, -47814, -12969446, -13577896, -15322336),
        ORANGE_BLACK("orange_black", "Turuncu", false, -3873, -13168, -13032691, -8825550, -20133, -8267, -3053038, -14465, -14675194, -4969143, -5908, -15305138, -2099989),
        BLUE("blue", "Mavi", false,      -1839108, -3283974, -15918034, -10850425, -4993560, -2298885, -16750884, -4663048, -1, -50384, -5142, -13318311, -1377810),
        GREEN("green", "Yeşil", false,   -1508885, -4657467, -15381206, -12157609, -7873632, -2951716, -15108033, -7544409, -1, -4969143, -5908, -15305138, -2099989),
        RED("red", "Kırmızı", false,     -5912, -18246, -12380901, -8370613, -550243, -11822, -3855816, -24153, -1, -4969143, -5908, -15305138, -2099989),
        SAND("sand", "Kum Beji", false,  -330776, -1056567, -13097190, -9743556, -3427436, -727083, -8368076, -1651542, -1, -4969143, -5908, -15305138, -2099989),
        WHITE_NEON("white_neon", "Beyaz Neon", false, -656641, -1, -15260862, -10128749, -2824961, -1509889, -14518307, -4789761, -1, -4969143, -5908, -15305138, -2099989),
        BLACK_NEON("black_neon", "Siyah Neon", true,
                  -16250090, -15394775, -657409, -5653280, -13286284, -14537397, -7698689, -13356693, -1, -36214, -12508884, -7544409, -15188431),

        /**
         * RIDER through RETRO_WAVE are the nine palettes isPremiumTheme checks; theme() returns
         * them only when the cached premium state is TRUE.
         */
        RIDER("rider", "Rider", true, -16053996, -14608855, -528385, -4412977, -11586467, -13360578, -4570379, -11456414, -15463907, -32110, -12049357, -7544409, -15188431),
        GAMER("gamer", "Gamer", true, -16117214, -15260871, -851969, -5714984, -13412489, -14403758, -15279637, -14398618, -16246493, -168301, -11852488, -7544409, -15188431),
        CAR_CULTURE("car_culture", "Car Culture", true, -15395562, -14080214, -592910, -4475980, -11189432, -13029064, -1099441, -10735559, -15200751, -1019006, -11917522, -7544409, -15188431),
        MINIMAL("minimal", "Minimal", false, -395279, -1, -13422788, -8949376, -1646101, -856332, -8952921, -1449227, -1, -4969143, -5908, -15305138, -2099989),
        CYBER("cyber", "Cyber", true, -16183519, -15456966, -1180161, -6636344, -14001555, -14663598, -16719929, -15315879, -16246237, -36961, -12378060, -7544409, -15188431),
        BLACK_GOLD("black_gold", "Black Gold", true, -16185079, -15198441, -397089, -3950690, -11450831, -14146788, -2576811, -12766687, -15265528, -1607046, -12836313, -7808856, -15254996),
        TOKYO_NIGHT("tokyo_night", "Tokyo Night", true, -15920859, -14933694, -331009, -4081447, -12041363, -13620908, -38726, -11456162, -15070944, -1080938, -11984585, -8722245, -15124946),
        EMERALD("emerald", "Emerald", true, -16311785, -15583955, -1703947, -5842489, -13144483, -14594751, -12525654, -14590645, -16508396, -30566, -11983053, -7542597, -14662344),
        GALAXY("galaxy", "Galaxy", true,  -16054238, -14608569, -461313, -4410650, -11780734, -13292951, -5731585, -11979138, -16054750, -31576, -11787721, -7542597, -15124951),
        RETRO_WAVE("retro_wave", "Retro Wave", true, -15266520, -13230009, -4104, -2053427, -9420177, -11522464, -36697, -10276502, -14217936, -31869, -11525578, -8592707, -15124177),
        /**
         * OBSIDIAN through DIAMOND_PLATINUM are the five palettes isProTheme checks; theme() gates
         * them on RiderProAccess.ownActive(), and signature() gives them gradients.
         */
        OBSIDIAN("obsidian", "Obsidian", true, -15724524, -14408144, -1117962, -4275249, -10328202, -13618114, -4733735, -12893358, -15724524, -882789, -12180950, -7543114, -15451088),
        ROYAL_AMETHYST("royal_amethyst", "Royal Amethyst", true, -14610130, -13098929, -398084, -2899743, -6326085, -11850651, -601733, -10008710, -14610130, -28246, -10935494, -6495310, -14401996),
        CRIMSON_ECLIPSE("crimson_eclipse", "Crimson Eclipse", true, -15267056, -13299682, -4365, -2116159, -5027225, -11527631, -39800, -8642240, -15267056, -27741, -11198420, -7215183, -15122896),
        AURORA_CRYSTAL("aurora_crystal", "Aurora Crystal", true, -16114650, -15453114, -1703943, -5252907, -11684440, -14332580, -9961518, -14131870, -16047573, -28248, -11524812, -7145035, -14792903),
        DIAMOND_PLATINUM("diamond_platinum", "Diamond Platinum", false, -1446412, -460033, -14273206, -11377540, -8217667, -2300431, -12558710, -3811604, -1, -4707252, -5905, -15435699, -1968663),

        /**
         * Neon variants; their ids differ from the plain ones, so each resolves on its own in
         * theme().
         */
        PURPLE_NEON("purple_neon", "Mor", false, -792580, -1783818, -13495482, -10074247, -5096449, -1197313, -9165644, -2776079, -1, -4969143, -5908, -15305138, -2099989),
        BLUE_NEON("blue_neon", "Mavi", false, -1641473, -4201985, -15581328, -12556921, -16737281, -4855553, -15571528, -7419393, -1, -4969143, -5908, -15305138, -2099989),
        RED_NEON("red_neon", "Kırmızı", false, -5912, -18246, -12380901, -8370613, -51626, -19008, -3855816, -24153, -1, -4969143, -5908, -15305138, -2099989),
        GREEN_NEON("green_neon", "Yeşil", false, -1508885, -4657467, -15381206, -12157609, -16725655, -6556222, -15108033, -7544409, -1, -4969143, -5908, -15305138, -2099989),
        ORANGE_NEON("orange_black_neon", "Turuncu", false, -3873, -13168, -13032691, -8825550, -31488, -12413, -3053038, -14465, -14675194, -4969143, -5908, -15305138, -2099989),
        SAND_NEON("sand_neon", "Kum Beji", false, -331292, -1057089, -13229034, -9745358, -3570349, -996183, -7714264, -1589870, -1, -4969143, -5908, -15305138, -2099989),

        /**
         * Saver constants are never returned by theme(): it strips the "_saver" suffix and skips
         * any name ending in _SAVER. They share ink, muted, onAccent, danger, dangerSoft, green
         * and greenSoft, differing only in page, surface, line, control, accent and accentSoft.
         */
        PURPLE_SAVER("purple_saver", "Tasarruf", true,
                     -14937819, -13755588, -526853, -3751213,
                     -11717026, -12573357, -4553248, -11587994,
                     -15198945, -25944, -11852500, -7544409,
                     -15188431),
        WHITE_SAVER("white_saver", "Tasarruf", true,
                    -15067106, -13949136, -526853, -3751213,
                    -11975600, -12896957, -5334580, -11976110,
                    -15198945, -25944, -11852500, -7544409,
                    -15188431),
        BLACK_SAVER("black_saver", "Tasarruf", true,
                    -15132643, -14145744, -526853, -3751213,
                    -12171953, -13093310, -6120757, -12237999,
                    -15198945, -25944, -11852500, -7544409,
                    -15188431),
        ORANGE_BLACK_SAVER("orange_black_saver", "Tasarruf", true,
                           -14280177, -12702951, -526853, -3751213,
                           -10467020, -11125982, -1789567, -9811670,
                           -15198945, -25944, -11852500, -7544409,
                           -15188431),
        BLUE_SAVER("blue_saver", "Tasarruf", true,
                   -15787481, -15193282, -526853, -3751213,
                   -13416095, -14533802, -8343067, -14071446,
                   -15198945, -25944, -11852500, -7544409,
                   -15188431),
        GREEN_SAVER("green_saver", "Tasarruf", true,
                    -15653607, -14992600, -526853, -3751213,
                    -13148858, -14265801, -8003415, -13671100,
                    -15198945, -25944, -11852500, -7544409,
                    -15188431),
        RED_SAVER("red_saver", "Tasarruf", true,
                  -14282990, -12707556, -526853, -3751213,
                  -10472392, -11132377, -1801845, -9819599,
                  -15198945, -25944, -11852500, -7544409,
                  -15188431),
        SAND_SAVER("sand_saver", "Tasarruf", true,
                   -14344175, -12831717, -526853, -3751213,
                   -10595274, -11319515, -2045563, -10069970,
                   -15198945, -25944, -11852500, -7544409,
                   -15188431),
        PURPLE_NEON_SAVER("purple_neon_saver", "Tasarruf", true,
                          -14807513, -13625537, -526853, -3751213,
                          -11521438, -12443561, -4227353, -11392916,
                          -15198945, -25944, -11852500, -7544409,
                          -15188431),
        BLUE_NEON_SAVER("blue_neon_saver", "Tasarruf", true,
                        -15851993, -15257280, -526853, -3751213,
                        -13479838, -14662824, -8470041, -14199955,
                        -15198945, -25944, -11852500, -7544409,
                        -15188431),
        RED_NEON_SAVER("red_neon_saver", "Tasarruf", true,
                       -14152173, -12576993, -526853, -3751213,
                       -10276549, -10936533, -1540718, -9624011,
                       -15198945, -25944, -11852500, -7544409,
                       -15188431),
        GREEN_NEON_SAVER("green_neon_saver", "Tasarruf", true,
                         -15718885, -15122900, -526853, -3751213,
                         -13344693, -14461635, -8199244, -13932213,
                         -15198945, -25944, -11852500, -7544409,
                         -15188431),
        ORANGE_NEON_SAVER("orange_neon_saver", "Tasarruf", true,
                          -14149362, -12572393, -526853, -3751213,
                          -10270927, -10929889, -1528451, -9615834,
                          -15198945, -25944, -11852500, -7544409,
                          -15188431),
        SAND_NEON_SAVER("sand_neon_saver", "Tasarruf", true,
                        -14212593, -12699880, -526853, -3751213,
                        -10397645, -11121630, -1715840, -9806551,
                        -15198945, -25944, -11852500, -7544409,
                        -15188431);

        /**
         * Persisted string; changing one breaks lookup of a previously saved choice, and it is
         * checked against the special ids handled in theme().
         */
        final String id;
        final String label;
        final boolean dark;
        final int page;
        final int surface;
        final int ink;
        final int muted;
        final int line;
        final int control;
        final int accent;
        final int accentSoft;
        final int onAccent;
        final int danger;
        final int dangerSoft;
        final int green;
        final int greenSoft;

        /**
         * Arguments are positional, so a swapped colour in a constant row compiles silently; the
         * order must follow the column comment at the top of the enum.
         */
        Theme(String i, String l, boolean d, int pg, int s, int ink, int m,
              int ln, int c, int a, int as, int oa, int dg, int ds,
              int g, int gs) {
            id = i; label = l; dark = d; page = pg; surface = s; this.ink = ink;
            muted = m; line = ln; control = c; accent = a; accentSoft = as;
            onAccent = oa; danger = dg; dangerSoft = ds; green = g;
            greenSoft = gs;
        }
    }

    /**
     * Defaults to WHITE's id when nothing is stored. The order matters: suffix stripping runs
     * first, so "purple_neon_saver" becomes "purple_neon" and resolves to PURPLE_NEON, while
     * "orange_black_saver" becomes "orange_black" and then hits the retired check below.
     */
    static Theme theme(Context context) {
        String id = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(THEME_KEY, Theme.WHITE.id);
        // Power-saver ids fall back to their base theme id.
        if (id.endsWith("_saver")) id = id.substring(0, id.length() - "_saver".length());
        // Legacy "yellow" ids map to the sand themes.
        if ("yellow".equals(id)) return Theme.SAND;
        if ("yellow_neon".equals(id)) return Theme.SAND_NEON;
        // Retired ids fall back to white.
        if (("green".equals(id) || "red".equals(id) || "orange_black".equals(id))
                || ("green_neon".equals(id) || "red_neon".equals(id) || "orange_black_neon".equals(id))) {
            return Theme.WHITE;
        }
        // Only one suffix is removed, so "blue_saver_saver" becomes "blue_saver", which matches
        // BLUE_SAVER's id but is skipped by the name check and ends at WHITE.
        for (Theme theme : Theme.values()) {
            if (theme.id.equals(id) && !theme.name().endsWith("_SAVER")) {
                // Paid palettes need active access, otherwise white is used.
                if (isProTheme(theme) && !RiderProAccess.ownActive()) return Theme.WHITE;
                // Boolean.TRUE.equals treats a null cached state as inactive, so a premium palette
                // falls back to WHITE until a TRUE value is cached.
                if (isPremiumTheme(theme)
                        && !Boolean.TRUE.equals(RiderPremiumApi.cachedActive())) {
                    return Theme.WHITE;
                }
                return theme;
            }
            // Legacy aliases for renamed themes.
            if (theme == Theme.PURPLE && "lavender".equals(id)) return theme;
            if (theme == Theme.GREEN && "green_gray".equals(id)) return theme;
        }
        // Any id that matched nothing, including an empty string, ends here.
        return Theme.WHITE;
    }

    /**
     * Exactly five constants count as pro.
     */
    static boolean isProTheme(Theme t) {
        return t == Theme.OBSIDIAN || t == Theme.ROYAL_AMETHYST
                || t == Theme.CRIMSON_ECLIPSE || t == Theme.AURORA_CRYSTAL
                || t == Theme.DIAMOND_PLATINUM;
    }

    /**
     * Exactly nine constants count as premium; none overlaps the pro set.
     */
    static boolean isPremiumTheme(Theme t) {
        return t == Theme.RIDER || t == Theme.GAMER || t == Theme.CAR_CULTURE
                || t == Theme.CYBER || t == Theme.BLACK_GOLD
                || t == Theme.TOKYO_NIGHT || t == Theme.EMERALD
                || t == Theme.GALAXY || t == Theme.RETRO_WAVE;
    }

    /**
     * Stores the raw id without checking access; gating happens on each read, so a saved paid
     * palette shows as WHITE until access becomes active and then appears without saving again.
     * apply() updates the in-memory preferences at once, so an immediate theme() call sees the new
     * id.
     */
    static void saveTheme(Context context, Theme theme) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(THEME_KEY, theme.id).apply();
    }

    /**
     * Both bars get the same colour. Flags are read, changed and written back so other visibility
     * bits on the decor view survive.
     */
    static void systemBars(Window window, Theme theme, int color) {
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        // Dark themes get light system bar icons, light themes dark ones.
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = theme.dark
                ? flags & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Dark palettes use the Material dark alert style; light ones take the builder's default theme
     * from the context.
     */
    static AlertDialog.Builder dialog(Context context) {
        return theme(context).dark
                ? new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
                : new AlertDialog.Builder(context);
    }

    /**
     * Widgets created with the returned context pick up Material dark defaults when the palette is
     * dark; light palettes get the context back unchanged.
     */
    static Context widgetContext(Context context) {
        return theme(context).dark
                ? new ContextThemeWrapper(context, android.R.style.Theme_Material_NoActionBar)
                : context;
    }

    /**
     * Rounds density times value. Density 2.75 and 46 give 126.5, rounded to 127.
     */
    static int dp(Context context, int value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Solid fill with one corner radius for all four corners, given in dp.
     */
    static GradientDrawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Requested radius is raised to at least 14dp, so field()'s 12 becomes 14 while show()'s 24
     * stays.
     */
    static GradientDrawable outlined(Context context, int color, int radiusDp) {
        Theme theme = theme(context);
        GradientDrawable drawable = rounded(context, color, Math.max(radiusDp, 14));
        int stroke = hairline(context);
        // Outline blended toward the page colour for a softer edge.
        int softLine = RiderThemeArtwork.mix(theme.line, theme.page, 0.45f);
        // The gradient branch runs only when the fill equals the palette's surface colour and
        // RiderThemeArtwork.isSpecial accepts the palette; setColors replaces the solid fill set
        // by rounded().
        if (RiderThemeArtwork.isSpecial(theme) && color == theme.surface) {
            drawable.setColors(new int[]{
                    theme.surface,
                    // Minimal gets only a faint accent tint.
                    RiderThemeArtwork.mix(theme.surface, theme.accent,
                            theme == Theme.MINIMAL ? 0.025f : 0.075f),
            });
            drawable.setOrientation(GradientDrawable.Orientation.TL_BR);
            drawable.setStroke(stroke, RiderThemeArtwork.mix(
                    softLine, theme.accent, 0.14f));
        } else {
            drawable.setStroke(stroke, softLine);
        }
        return drawable;
    }

    // Pro themes get a directional accent gradient with an accent outline.
    static GradientDrawable signature(Context context, int fill, int ink) {
        Theme theme = theme(context);
        GradientDrawable drawable = rounded(context, fill, 14);
        int stroke = hairline(context);
        if (isProTheme(theme)) {
            drawable.setColors(new int[]{
                    RiderThemeArtwork.mix(fill, theme.accent, 0.25f),
                    fill,
                    RiderThemeArtwork.mix(fill, theme.accent, 0.10f),
            });
            drawable.setOrientation(GradientDrawable.Orientation.TL_BR);
            drawable.setStroke(stroke, theme.accent);
        }
        return drawable;
    }

    /**
     * Restyles a button in place; fill is used for the enabled background and ink for enabled
     * text.
     */
    static void button(Button button, int fill, int ink) {
        Context context = button.getContext();
        Theme theme = theme(context);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching entry, and the empty state set matches
        // everything, so the disabled entry must come first or it would never show.
        states.addState(new int[]{-android.R.attr.state_enabled}, rounded(context, theme.control, 14));
        states.addState(new int[0], signature(context, fill, ink));
        // Clearing the tint list keeps the theme's tint from recolouring the new background.
        button.setBackgroundTintList(null);
        button.setBackground(states);
        // Same first-match order as the background: disabled text uses muted, everything else ink.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[0],
        }, new int[]{theme.muted, ink}));
        // Removing the state animator and elevation drops the raise and shadow on press;
        // applyAppleTap then supplies press feedback and replaces any touch listener.
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setAllCaps(false);
        button.setTypeface(fontSemiBold(context));
        button.setLetterSpacing(-0.01f);
        // TextView and View keep separate minimum widths, so both are cleared to let short labels
        // shrink.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(context, 46));
        button.setPadding(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 4));
        applyAppleTap(button);
    }

    /**
     * Background is outlined() with surface colour, so special palettes get the faint gradient
     * here too.
     */
    static void field(EditText input) {
        Context context = input.getContext();
        Theme theme = theme(context);
        input.setBackground(outlined(context, theme.surface, 12));
        input.setTypeface(fontRegular(context));
        input.setTextColor(theme.ink);
        input.setHintTextColor(theme.muted);
        // Plain setTextSize uses scaled pixels, so the size follows the user's font scale.
        input.setTextSize(15);
        input.setMinHeight(dp(context, 46));
        input.setPadding(dp(context, 14), dp(context, 9), dp(context, 14), dp(context, 9));
    }

    /**
     * Calls dialog.show() before styling because the title, message, list and buttons exist only
     * once the dialog is shown; restyling is done after every show.
     */
    static void show(AlertDialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Theme theme = theme(dialog.getContext());
        Window window = dialog.getWindow();
        if (window != null) {
            Context c = dialog.getContext();
            // Bottom-anchored sheet, at most 460dp wide.
            window.setBackgroundDrawable(outlined(c, theme.page, 24));
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            window.setDimAmount(0.33f);
            // Width is the smaller of 460dp and screen width minus 20dp. At 1080px wide and
            // density 2.625: 1208 versus 1080 - 53 = 1027, so 1027.
            int sheetW = Math.min(dp(c, 460), c.getResources().getDisplayMetrics().widthPixels - dp(c, 20));
            window.setLayout(sheetW, WindowManager.LayoutParams.WRAP_CONTENT);
            // Keep a small gap above the bottom edge.
            WindowManager.LayoutParams lp = window.getAttributes();
            // With bottom gravity, y moves the window up from the bottom edge by 8dp.
            lp.y = dp(c, 8);
            window.setAttributes(lp);
            // Framework ids are looked up by name; each view is styled only when found.
            int titleId = c.getResources().getIdentifier("alertTitle", "id", "android");
            TextView title = dialog.findViewById(titleId);
            if (title != null) { title.setTextColor(theme.ink); title.setTypeface(fontSemiBold(c)); title.setTextSize(17); }
            TextView msg = dialog.findViewById(android.R.id.message);
            if (msg != null) { msg.setTextColor(theme.muted); msg.setTypeface(fontRegular(c)); msg.setTextSize(14); }
            // Adapt lists inside the dialog's custom view.
            int customId = c.getResources().getIdentifier("custom", "id", "android");
            // A zero id means the name was not found, so the lookup is skipped; only direct
            // LinearLayout children are passed to RiderPanels.adaptLists.
            View custom = customId == 0 ? null : dialog.findViewById(customId);
            if (custom instanceof ViewGroup) {
                ViewGroup cv = (ViewGroup) custom;
                for (int i = 0; i < cv.getChildCount(); i++) {
                    View ch = cv.getChildAt(i);
                    if (ch instanceof LinearLayout) {
                        RiderPanels.adaptLists(c, (LinearLayout) ch);
                    }
                }
            }
        }
        // Divider height works as a 12dp gap between items; clipToPadding false lets items scroll
        // through the padding.
        ListView list = dialog.getListView();
        if (list != null) {
            list.setDividerHeight(dp(dialog.getContext(), 12));
            list.setPadding(dp(dialog.getContext(), 12), dp(dialog.getContext(), 8),
                    dp(dialog.getContext(), 12), dp(dialog.getContext(), 8));
            list.setClipToPadding(false);
        }
        // Positive gets accentSoft fill with accent text, negative gets control fill with ink; the
        // neutral button is not restyled.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positive != null) button(positive, theme.accentSoft, theme.accent);
        if (negative != null) button(negative, theme.control, theme.ink);
        // Slide-up reveal.
        if (window != null) {
            View decor = window.getDecorView();
            // The window starts 22dp lower at 92% alpha and eases to its place and full opacity
            // over 200ms, drawn on a hardware layer during the animation.
            decor.setTranslationY(dp(dialog.getContext(), 22));
            decor.setAlpha(0.92f);
            decor.animate().translationY(0).alpha(1).withLayer()
                    .setDuration(200)
                    .setInterpolator(new DecelerateInterpolator(2f))
                    .start();
        }
    }
}
