/*
 * Builds the chat inbox screen, the new-message picker dialog and the community chat tab.
 * showInbox leaves early in rider mode or when signed out. Otherwise it stops the previous
 * listeners, records the chat tab, and wires one search field to both a RiderInbox and an
 * accepted-requests adapter. The adapter forwards its counts to the inbox.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

final class RiderInboxScreen {
    private final MainActivity host;

    RiderInboxScreen(MainActivity host) {
        this.host = host;
    }

    void showInbox(int initialFilter) {
        // In rider mode no screen is built. An open rider chat dialog is dismissed; otherwise the
        // rider tab is shown.
        if (host.riderMode) {
            if (host.riderChatDialog != null) host.riderChatDialog.dismiss();
            else host.showRiderTab();
            return;
        }
        String me = host.myUid();
        if (me == null) { host.showLogin(); return; }
        // Listeners from the previous screen are stopped before the new inbox opens its own.
        host.stopListeners();
        host.voiceState.viewedRoomId = null;
        // Stores tab 0 under last_chat_tab in the riderchat_nav preferences.
        host.getSharedPreferences("riderchat_nav", 0)
                .edit().putInt("last_chat_tab", 0).apply();
        LinearLayout root = host.fullScreen(16);
        root.addView(host.pageHeader("Sohbet",
                RiderPanels.iconButton(host, 14, "Yeni Mesaj",
                        host.theme.accentSoft, host.theme.accent, this::showNewMessage)));

        LinearLayout seg = RiderNavigationController.segmentedControl(host, new String[]{
                "Mesajlar", "Arkadaşlar"},
                0, new Runnable[]{null, host::showFriends});
        LinearLayout.LayoutParams segp = new LinearLayout.LayoutParams(-1, -2);
        segp.bottomMargin = host.dp(8);
        root.addView(seg, segp);

        EditText search = host.designSearch("Kullanıcı ara (Rider ID / ad)");
        root.addView(search, new LinearLayout.LayoutParams(-1, host.dp(47)));

        RecyclerView rows = new RecyclerView(host);
        rows.setVerticalScrollBarEnabled(false);
        LinearLayout.LayoutParams rowsParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        rowsParams.topMargin = host.sectionGap();
        root.addView(rows, rowsParams);
        rows.setFocusableInTouchMode(true);
        // No item animations when the list rebinds its rows.
        rows.setItemAnimator(null);
        // The adapter callback is created before the inbox exists, so it reads the inbox through
        // this holder. Counts reported before the holder is filled are dropped.
        final RiderInbox[] holder = new RiderInbox[1];
        RiderMessageRequests.AcceptedAdapter accepted = new RiderMessageRequests.AcceptedAdapter(host, count -> {
            if (holder[0] != null) holder[0].acceptedCount(count);
        });
        RiderInbox inbox = new RiderInbox(host, rows, search, accepted);
        holder[0] = inbox;
        accepted.refresh();
        host.watchDesignSearch(search, () -> accepted.setSearch(search.getText().toString()));
        // The initial filter is set before open, so the first load already uses it.
        inbox.filter(initialFilter);
        inbox.open();
        host.riderBottomNavigation(root, 5);
    }

    private void showNewMessage() {
        Dialog d = new Dialog(host);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Yeni Mesaj", d::dismiss);
        EditText search = host.designSearch("Kullanıcı ara (Rider ID / ad)");
        panel.addView(search, new LinearLayout.LayoutParams(-1, host.dp(44)));
        LinearLayout newGroupRow = RiderPanels.row(host, 3, "Yeni Grup Oluştur", null,
                false, true, () -> {
                    // The dialog is dismissed before group creation opens, which also closes the
                    // picker through the dismiss listener.
                    d.dismiss(); host.socialGroups.openCreateFromInbox();
                });
        newGroupRow.setBackground(RiderStyle.outlined(host, host.theme.surface, 14));
        newGroupRow.setPadding(host.dp(10), host.dp(6), host.dp(10), host.dp(6));
        LinearLayout.LayoutParams ngp = new LinearLayout.LayoutParams(-1, -2);
        ngp.topMargin = host.dp(8);
        ngp.bottomMargin = host.dp(8);
        panel.addView(newGroupRow, ngp);
        RecyclerView rows = new RecyclerView(host);
        rows.setNestedScrollingEnabled(true);
        panel.addView(rows, new LinearLayout.LayoutParams(-1, host.dp(320)));
        RiderInbox picker = new RiderInbox(host, rows, search);
        picker.setPopupClose(d::dismiss);
        // Every way of closing the dialog closes the picker's inbox.
        d.setOnDismissListener(x -> picker.close());
        RiderPanels.showPanel(host, d, panel);
        picker.open();
    }

    /** Community chat backed by the globalMessages collection. */
    void showRiderPlaza() {
        // The message box takes the remaining height. The error text starts hidden and is handed
        // to showChatMessages to report failures.
        LinearLayout root = host.openSocialTab(3, null);
        LinearLayout box = host.column(0, 7);
        TextView chatErr = host.polishedText("", 13, host.theme.danger, false);
        chatErr.setVisibility(View.GONE);
        box.addView(chatErr);
        root.addView(box, new LinearLayout.LayoutParams(-1, 0, 1f));
        host.showChatMessages(box, host.database().collection("globalMessages"), chatErr, null);
        host.riderBottomNavigation(root, 4);
    }
}
