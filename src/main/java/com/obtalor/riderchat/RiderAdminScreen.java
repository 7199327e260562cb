/*
 * Builds the super-admin screen and its maintenance popups. showAdminPanel fills a scrolling
 * column with collapsible sections from category(). Each row is added by adminMenu, which checks
 * super-admin status again when the row is tapped. Each popup gets its content column from
 * adminPopupBody, which shows the dialog before returning. Server reads compare the host's
 * screenVersion captured at request time and drop results once it has changed. Chat clearing
 * deletes in rounds of up to 200 documents until a query comes back empty; room deletion is
 * confirmed first and then reopens the room list.
 */
package com.obtalor.riderchat;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Debug;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Date;

/** Super-admin panel and database maintenance popups. */
final class RiderAdminScreen {
    /**
     * Host activity that supplies theme, layout helpers, the database, navigation and the
     * super-admin check used before every action here.
     */
    private final MainActivity h;

    RiderAdminScreen(MainActivity host) {
        h = host;
    }

    void showAdminPanel() {
        // A host that is not a super admin is sent home and no panel is built.
        if (!h.isSuperAdmin()) {
            h.showHome();
            return;
        }
        h.stopListeners();
        LinearLayout root = h.fullScreen(20);
        LinearLayout header = new LinearLayout(h);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(new RiderNavIcon(h, 40, h.currentTheme().accent), new LinearLayout.LayoutParams(h.dp(32), h.dp(32)));
        TextView title = h.polishedText(RiderLanguage.t("Yönetim Paneli"), 20, h.currentTheme().ink, true);
        title.setPadding(h.dp(12), 0, 0, 0);
        header.addView(title);
        root.addView(header);
        ScrollView scroll = new ScrollView(h);
        LinearLayout content = h.column(0, 12);
        scroll.addView(content);
        // Width -1 (match parent), height 0 with weight 1, so the scroll view takes whatever
        // height root leaves over.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // category() finds sections by tag, so a section with the same title already in content is
        // reused rather than added twice.
        RiderSocialTools.addManagement(h, content, "super");
        LinearLayout security = category(h, content, "Güvenlik ve Denetim");
        adminMenu(security, RiderLanguage.t("Güvenlik Merkezi"), RiderLanguage.t("Sunucu güvenlik olayları"), 43,
                () -> RiderSecurity.confirmSecurityCenter(h, () -> RiderSecurityCenter.open(h)));
        LinearLayout community = category(h, content, "Topluluk Yönetimi");
        adminMenu(community, "Oda Yönetimi", "Odaları görüntüle ve yönet", 0, this::showAdminRoomsPopup);
        adminMenu(community, RiderLanguage.t("Tüm Gruplar"), "Grupları görüntüle ve yönet", 3,
                () -> h.socialGroups.openAdminGroups(this::showAdminPanel));
        adminMenu(community, "Sohbet Yönetimi", "Mesajları yönet", 2, this::showAdminChatPopup);
        LinearLayout system = category(h, content, "Sistem ve Performans");
        adminMenu(system, "Ses Değiştirici", "Ses efektlerini seç", 12, this::showAdminVoicePopup);
        adminMenu(system, "Performans İzleme", "Bellek ve bağlantı ölçümleri", 41, this::showAdminMetricsPopup);
        LinearLayout premium = category(h, content, "Premium Yönetimi");
        adminMenu(premium, "Premium Kod Yönetimi", "Kod oluştur, görüntüle ve iptal et", 40, h::showAdminPremiumCodes);
        adminMenu(premium, "RiderPro Kod Yönetimi", "RiderPro kodu oluştur ve yönet", 40, () -> RiderProUi.admin(h));
        h.riderBottomNavigation(root, 3);
    }

    /**
     * Returns the body column of the section tagged with title, creating the section when none
     * exists. A section's children are the head at index 0 and the body at index 1, which is why
     * an existing one is read with getChildAt(1). New sections start expanded with the chevron at
     * 90 degrees.
     */
    static LinearLayout category(MainActivity h, LinearLayout parent, String title) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (title.equals(child.getTag()) && child instanceof LinearLayout) {
                return (LinearLayout) ((LinearLayout) child).getChildAt(1);
            }
        }
        LinearLayout section = h.column(0, 2);
        section.setTag(title);
        LinearLayout head = new LinearLayout(h);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = h.polishedText(RiderLanguage.t(title), 13, h.theme.muted, true);
        head.addView(label, new LinearLayout.LayoutParams(0, h.dp(38), 1));
        RiderNavIcon chevron = new RiderNavIcon(h, 13, h.theme.accent);
        head.addView(chevron, new LinearLayout.LayoutParams(h.dp(24), h.dp(24)));
        section.addView(head);
        LinearLayout body = h.column(4, 0);
        body.setBackground(RiderStyle.rounded(h, h.theme.surface, 9));
        section.addView(body);
        head.setOnClickListener(v -> {
            // The flag is true when the body was visible, so a tap hides it and turns the chevron
            // back to 0; the next tap reverses both.
            boolean collapsed = body.getVisibility() == View.VISIBLE;
            body.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            chevron.setRotation(collapsed ? 0 : 90);
        });
        chevron.setRotation(90);
        parent.addView(section);
        return body;
    }

    /**
     * A divider goes before every row except the first in a section.
     */
    void adminMenu(LinearLayout content, String title, String subtitle, int icon, Runnable action) {
        if (content.getChildCount() > 0) RiderPanels.divider(h, content);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // The super-admin check runs at tap time, so rows built earlier do nothing once the role
        // is lost.
        LinearLayout row = RiderSocialTools.row(h, icon, title, subtitle, () -> { if (h.isSuperAdmin()) action.run(); });
        content.addView(row, params);
    }

    /**
     * Builds the panel whose close button dismisses dialog, puts a bounded scroll view inside it
     * and shows the dialog. It returns the inner column, so callers fill a dialog that is already
     * on screen.
     */
    LinearLayout adminPopupBody(Dialog dialog, String title) {
        LinearLayout root = RiderPanels.panel(h, title, dialog::dismiss);
        ScrollView scroll = RiderPanels.boundedScroll(h, 400);
        LinearLayout content = h.column(0, 8);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        scroll.setFillViewport(false);
        RiderPanels.showPanel(h, dialog, root);
        return content;
    }

    void showAdminRoomsPopup() {
        if (!h.isSuperAdmin()) return;
        Dialog dialog = new Dialog(h);
        LinearLayout content = adminPopupBody(dialog, "Oda Yönetimi");
        TextView status = h.polishedText(RiderLanguage.t("Odalar yükleniyor…"), 14, h.currentTheme().muted, false);
        content.addView(status);
        LinearLayout list = h.column(0, 0);
        content.addView(list);
        // Captured so a late server reply can tell whether the host screen has changed since the
        // request.
        int version = h.screenVersion;
        h.database().collection("rooms").get(OracleDatabase.Source.SERVER)
                .addOnSuccessListener(snapshot -> {
                    // Results are dropped if the popup was closed, the screen changed, or
                    // super-admin status was lost in the meantime.
                    if (!dialog.isShowing() || version != h.screenVersion || !h.isSuperAdmin()) return;
                    list.removeAllViews();
                    status.setText("Toplam " + snapshot.size() + " oda");
                    for (OracleDatabase.DocumentSnapshot item : snapshot.getDocuments()) {
                        String id = item.getId();
                        String name = item.getString("name");
                        String visibility = item.getString("visibility");
                        String roomName = name == null ? "Adsız oda" : name;
                        // A "hidden" visibility gets the hidden label and "closed" the closed
                        // label; any other value, including null, is shown as public.
                        String cardTitle = roomName + "  ·  " + ("hidden".equals(visibility) ? "Gizli" : RiderLanguage.t("closed".equals(visibility) ? "Kapalı" : "Herkese Açık"));
                        TextView adminRoomTitle = h.polishedText(cardTitle, 17, h.currentTheme().ink, true);
                        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
                        titleParams.topMargin = h.dp(16);
                        list.addView(adminRoomTitle, titleParams);
                        LinearLayout actionRow = new LinearLayout(h);
                        Button enter = h.polishedButton("Odaya Gir", h.currentTheme().accentSoft, h.currentTheme().accentSoft, h.currentTheme().accent, () -> {
                            // The popup is dismissed before joining, so it does not stay open over
                            // the room.
                            dialog.dismiss();
                            h.joinRoom(id, roomName);
                        });
                        Button delete = h.polishedButton(RiderLanguage.t("Odayı Sil"), h.currentTheme().dangerSoft, h.currentTheme().dangerSoft, h.currentTheme().danger, () -> {
                            dialog.dismiss();
                            confirmAdminDelete(id, roomName);
                        });
                        LinearLayout.LayoutParams enterParams = new LinearLayout.LayoutParams(0, h.dp(48), 1);
                        enterParams.setMarginEnd(h.dp(12));
                        actionRow.addView(enter, enterParams);
                        actionRow.addView(delete, new LinearLayout.LayoutParams(0, h.dp(48), 1));
                        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
                        actionParams.topMargin = h.dp(10);
                        list.addView(actionRow, actionParams);
                    }
                }).addOnFailureListener(e -> {
                    // Only the screen version is checked here, so the message is still written if
                    // the popup was closed.
                    if (version == h.screenVersion) status.setText(RiderLanguage.t("Odalar alınamadı: ") + h.errorText(e));
                });
    }

    void showAdminChatPopup() {
        if (!h.isSuperAdmin()) return;
        Dialog dialog = new Dialog(h);
        LinearLayout actions = adminPopupBody(dialog, "Sohbet Yönetimi");
        actions.addView(RiderPanels.row(h, 15, "Referansla Mesaj Sil", null, true,
                true, () -> { dialog.dismiss(); h.showAdminMessageDelete(); }));
        actions.addView(h.polishedText(RiderLanguage.t("Mesaj silme işlemleri geri alınamaz."), 14, h.currentTheme().muted, false));
        actions.addView(RiderPanels.row(h, 15, "Son 1 Saatin Mesajlarını Sil", null, true,
                true, () -> { dialog.dismiss(); confirmAdminChatClear(false); }));
        actions.addView(RiderPanels.row(h, 15, "Tüm Genel Sohbeti Sil", null, true,
                true, () -> { dialog.dismiss(); confirmAdminChatClear(true); }));
    }

    /**
     * Adds the voice-effect picker to content. uid and sessionId are captured once, and both the
     * row tap and the selection callback give up if that social session is no longer current.
     * reload runs after a new effect is stored so the caller can redraw.
     */
    void addProfileVoiceEffects(LinearLayout content, Runnable reload) {
        if (!h.isSuperAdmin()) return;
        String uid = h.myUid();
        long sessionId = h.socialTicket();
        TextView title = h.polishedText(RiderLanguage.t("Ses Değiştirici · Süper Admin"), 16, h.theme.ink, true);
        content.addView(title);
        String effectId = VoiceChangerProcessor.selected(h);
        int index = 0;
        // If the stored id is not among the ids, index stays 0 and the first effect is shown as
        // selected.
        for (int i = 0; i < VoiceChangerProcessor.IDS.length; i++) {
            if (VoiceChangerProcessor.IDS[i].equals(effectId)) index = i;
        }
        final int selected = index;
        content.addView(RiderPanels.row(h, 12, "Ses Efekti", VoiceChangerProcessor.LABELS[selected], false, true, () -> {
            if (!h.socialCurrent(uid, sessionId) || !h.isSuperAdmin()) return;
            int[] icons = new int[VoiceChangerProcessor.LABELS.length];
            Arrays.fill(icons, 12);
            // which indexes LABELS, and the same index is used into IDS, so the two arrays are
            // parallel.
            RiderPanels.select(h, "Ses Efekti", VoiceChangerProcessor.LABELS, icons, selected, which -> {
                if (!h.socialCurrent(uid, sessionId) || !h.isSuperAdmin()) return;
                VoiceChangerProcessor.select(h, VoiceChangerProcessor.IDS[which]);
                reload.run();
            });
        }));
        content.addView(h.polishedText(RiderLanguage.t("Telefon içi deneysel efektlerdir; yapay zekâ ses dönüşümü değildir."), 12, h.theme.muted, false));
    }

    void showAdminVoicePopup() {
        if (!h.isSuperAdmin()) return;
        Dialog dialog = new Dialog(h);
        LinearLayout content = adminPopupBody(dialog, "Ses Değiştirici");
        // The reload closes this dialog and opens a fresh one, so the row shows the newly selected
        // label.
        addProfileVoiceEffects(content, () -> { dialog.dismiss(); showAdminVoicePopup(); });
    }

    void showAdminMetricsPopup() {
        if (!h.isSuperAdmin()) return;
        Dialog dialog = new Dialog(h);
        LinearLayout content = adminPopupBody(dialog, "Performans İzleme");
        TextView body = h.polishedText(RiderLanguage.t("Ölçümler için Yenile'ye bas."), 14, h.currentTheme().ink, false);
        content.addView(body);
        content.addView(RiderPanels.row(h, 41, "Ölçümleri Yenile", null, false, true, () -> {
            Runtime runtime = Runtime.getRuntime();
            // Dividing by 1048576 (1024 × 1024) turns bytes into whole MB. For example, 64 MB
            // allocated with 16 MB free shows 48 MB used.
            long used = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
            long total = runtime.totalMemory() / 1048576L;
            long max = runtime.maxMemory() / 1048576L;
            ActivityManager activityManager = (ActivityManager) h.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            long availableRam = memoryInfo.availMem / 1048576L;
            Debug.MemoryInfo pss = new Debug.MemoryInfo();
            Debug.getMemoryInfo(pss);
            // getTotalPss reports kilobytes, so only one division by 1024 is needed for MB.
            long appPssMb = pss.getTotalPss() / 1024L;
            // This is CPU time in milliseconds for the process, shown below in whole seconds.
            long cpuMs = android.os.Process.getElapsedCpuTime();
            body.setText(RiderLanguage.t("Uygulama Java belleği: ") + used + " MB / " + total + RiderLanguage.t(" MB ayrılmış")
                    + RiderLanguage.t("\nJava bellek sınırı: ") + max + " MB"
                    + "\nUygulama toplam PSS RAM: ~" + appPssMb + " MB"
                    + RiderLanguage.t("\nUygulamanın birikmiş CPU süresi: ") + (cpuMs / 1000L) + " sn"
                    + RiderLanguage.t("\nCihazda kullanılabilir RAM: ") + availableRam + " MB"
                    + RiderLanguage.t("\nSes odası: ") + (h.voiceState.voiceRoomId == null ? "Kapalı"
                    : RiderLanguage.t(h.voiceState.voiceSession != null && h.voiceState.voiceSession.getConnected() ? "Bağlandı" : "Bağlanıyor / kesildi"))
                    + RiderLanguage.t("\nMüzik paneli: ") + (h.roomMusic != null ? RiderLanguage.t("Açık") : "Kapalı")
                    + RiderLanguage.t("\nNot: PSS yaklaşık RAM ölçüsüdür; CPU süresi yüzde değildir.")
                    + RiderLanguage.t("\nRNNoise ve ağ baytları bu panelde henüz ayrı ölçülmüyor."));
        }));
    }

    void confirmAdminChatClear(boolean everything) {
        if (!h.isSuperAdmin()) return;
        String target = RiderLanguage.t(everything ? "TÜM genel sohbet mesajları" : "son 1 saatin genel sohbet mesajları");
        h.showThemedChoices(target + RiderLanguage.t(" kalıcı olarak silinecek. Geri alınamaz."),
                new String[]{"Mesajları Sil"}, 0, true, which -> deleteAdminChatBatch(everything, 0));
    }

    /**
     * Deletes one round of up to 200 matching messages, then calls itself with the running total.
     * It stops when a query returns nothing. For example, 450 messages are deleted as 200, 200 and
     * 50, and the fourth, empty query reports 450. A failed commit stops the loop and reports the
     * total deleted so far.
     */
    void deleteAdminChatBatch(boolean everything, int deletedSoFar) {
        if (!h.isSuperAdmin()) return;
        OracleDatabase.Query query = h.database().collection("globalMessages");
        // In one-hour mode the cutoff is recomputed from the current time on every round.
        if (!everything) query = query.whereGreaterThanOrEqualTo("createdAt",
                new Date(System.currentTimeMillis() - 60L * 60L * 1000L));
        query.limit(200L).get(OracleDatabase.Source.SERVER).addOnSuccessListener(snapshot -> {
            if (snapshot.isEmpty()) { h.message(RiderLanguage.t("Temizleme tamamlandı. Silinen mesaj: ") + deletedSoFar); return; }
            OracleDatabase.WriteBatch batch = h.database().batch();
            for (OracleDatabase.DocumentSnapshot doc : snapshot.getDocuments()) batch.delete(doc.getReference());
            batch.commit().addOnSuccessListener(ignored -> deleteAdminChatBatch(everything, deletedSoFar + snapshot.size()))
                    .addOnFailureListener(e -> h.message("Temizleme durdu (" + deletedSoFar + "): " + h.errorText(e)));
        }).addOnFailureListener(e -> h.message(RiderLanguage.t("Mesajlar alınamadı: ") + h.errorText(e)));
    }

    /**
     * Only the room document itself is deleted by this call. After a successful delete the room
     * list popup reopens with fresh data.
     */
    void confirmAdminDelete(String id, String name) {
        if (!h.isSuperAdmin()) return;
        h.showThemedChoices(name + RiderLanguage.t(" adlı oda kalıcı olarak silinsin mi? Alt koleksiyonlar otomatik silinmez."),
                new String[]{"Odayı Sil"}, 0, true, which -> {
                    // Checked again because the role may have changed while the confirmation was
                    // open.
                    if (!h.isSuperAdmin()) return;
                    h.database().collection("rooms").document(id).delete()
                            .addOnSuccessListener(ignored -> { h.message("Oda silindi."); showAdminRoomsPopup(); })
                            .addOnFailureListener(e -> h.message("Silinemedi: " + h.errorText(e)));
                });
    }
}
