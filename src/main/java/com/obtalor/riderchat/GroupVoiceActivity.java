/*
 * Screen of a group voice call ("call" mode). open() joins or starts the call through SocialApi
 * groupJoin and hands the LiveKit URL and token to VoiceRoomService; this activity only shows the
 * service's session: who is in the call, who speaks, microphone and output, leave, and end for
 * everyone. A call in "room" mode is a group voice room and opens as a room on MainActivity.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GroupVoiceActivity extends Activity {
    private static final int MIC_REQUEST = 807;
    private final Map<String, String> names = new HashMap<>();
    private RiderStyle.Theme theme;
    private VoiceRoomService service;
    private VoiceRoomService.Session session;
    private OracleDatabase.ListenerRegistration groupListener;
    private boolean canEndForAll;
    private TextView title, status;
    private LinearLayout people;
    private Button microphone, output, endForAll;
    private final VoiceRoomService.Listener listener = this::show;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((VoiceRoomService.LocalBinder) binder).getService();
            service.addListener(listener);
            service.setSpeakerIndicatorsVisible(true);
            // The service may still be starting the call that open() asked for.
            status.postDelayed(() -> { if (session == null) finish(); }, 2000);
        }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; finish(); }
    };

    /**
     * join=true joins callId (from a group_call message); join=false starts a call, or joins the
     * group's active one. Only one voice session may run in the app.
     */
    static void open(MainActivity host, String groupId, String callId, boolean join) {
        if (RiderPenalties.block(host, "call")) return;
        String me = host.myUid();
        if (me == null) return;
        VoiceRoomService running = host.voiceState.voiceService;
        VoiceRoomService.Session current = running == null ? null : running.currentSession();
        if (current != null && groupId.equals(current.getGroupId()) && !"room".equals(current.getGroupMode())
                && (callId == null || callId.equals(current.getCallId()))) {
            host.startActivity(new Intent(host, GroupVoiceActivity.class));
            return;
        }
        if (current != null || host.voiceState.voiceRoomId != null || RiderChatApplication.hasActiveVoiceRoom()) {
            host.message(RiderLanguage.t("Önce devam eden sesli görüşmenden ayrıl."));
            return;
        }
        host.database().collection("socialGroups").document(groupId).get(OracleDatabase.Source.SERVER)
                .addOnSuccessListener(group -> {
                    if (!me.equals(host.myUid()) || host.isDestroyed()) return;
                    String name = group.getString("name");
                    String active = RiderSocialGroups.activeCallId(group);
                    if (join && (active == null || !active.equals(callId))) {
                        host.message(RiderLanguage.t("Görüşme artık açık değil."));
                        return;
                    }
                    // A group voice room joins like any room, with the shared room id.
                    if (active != null && "room".equals(RiderSocialGroups.activeCallField(group, "mode"))) {
                        String roomId = "group-" + groupId + "-" + active;
                        host.displayRoom(roomId, name);
                        host.joinWithCallPermission(roomId, name);
                        return;
                    }
                    SocialApi.request("groupJoin", SocialApi.data("groupId", groupId, "callId", active, "mode", "call"), result -> {
                        if (!me.equals(host.myUid()) || host.isDestroyed()) return;
                        try {
                            VoiceRoomService.connectGroup(host, groupId, result.optString("callId", active),
                                    result.optString("roomId"), name, me, result.optString("serverUrl"),
                                    result.optString("token"), "call");
                            host.startActivity(new Intent(host, GroupVoiceActivity.class));
                        } catch (RuntimeException error) {
                            host.message(RiderLanguage.t("Ses servisi başlatılamadı. Tekrar dene."));
                        }
                    }, host::message);
                }).addOnFailureListener(error -> host.message(host.errorText(error)));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        theme = RiderStyle.theme(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(18));
        root.setBackgroundColor(theme.page);
        root.setFitsSystemWindows(true);
        title = text("", 22, theme.ink);
        status = text("", 14, theme.muted);
        root.addView(title);
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        people = new LinearLayout(this);
        people.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(people);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, 0, 1);
        listParams.topMargin = dp(14);
        root.addView(scroll, listParams);
        LinearLayout controls = new LinearLayout(this);
        microphone = button(controls, "", theme.accentSoft, theme.accent, this::toggleMicrophone);
        output = button(controls, "", theme.control, theme.ink, () -> {
            if (service != null) service.toggleOutputMuted();
        });
        root.addView(controls);
        LinearLayout exits = new LinearLayout(this);
        button(exits, RiderLanguage.t("Gruba dön"), theme.control, theme.ink, this::finish);
        button(exits, RiderLanguage.t("Ayrıl"), theme.dangerSoft, theme.danger, this::leave);
        root.addView(exits);
        LinearLayout last = new LinearLayout(this);
        endForAll = button(last, RiderLanguage.t("Herkes için bitir"), theme.danger, theme.onAccent, this::endForEveryone);
        endForAll.setVisibility(android.view.View.GONE);
        root.addView(last);
        setContentView(root);
        RiderStyle.systemBars(getWindow(), theme, theme.page);
        bindService(new Intent(this, VoiceRoomService.class), connection, BIND_AUTO_CREATE);
    }

    private int dp(int value) { return RiderStyle.dp(this, value); }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private Button button(LinearLayout row, String label, int fill, int ink, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        RiderStyle.button(button, fill, ink);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
        params.setMargins(dp(4), dp(6), dp(4), 0);
        row.addView(button, params);
        return button;
    }

    /** Draws the session; a session that is gone or belongs to something else closes the screen. */
    private void show(VoiceRoomService.Session value) {
        if (value == null || value.getGroupId() == null || "room".equals(value.getGroupMode())) {
            if (session != null) finish();
            return;
        }
        if (session == null || !Objects.equals(value.getCallId(), session.getCallId())) watchGroup(value);
        session = value;
        title.setText(value.getRoomName() == null ? RiderLanguage.t("Grup görüşmesi") : value.getRoomName());
        List<String> inCall = value.getParticipants();
        status.setText(value.getCallActive() ? RiderLanguage.t("Telefon çağrısı · Mikrofon ve ses kapalı")
                : value.getConnected() ? value.getStatus() + " · " + inCall.size() + RiderLanguage.t(" kişi görüşmede")
                : value.getStatus());
        people.removeAllViews();
        for (String uid : inCall) {
            boolean mine = uid.equals(value.getUid());
            TextView row = text(name(uid) + (mine ? "  ·  " + RiderLanguage.t("Bağlı · Sen")
                    : value.getSpeakingUids().contains(uid) ? "  ·  " + RiderLanguage.t("Konuşuyor") : ""), 16, theme.ink);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackground(RiderStyle.rounded(this, value.getSpeakingUids().contains(uid) ? theme.greenSoft : theme.surface, 14));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(6);
            people.addView(row, params);
        }
        boolean open = value.getConnected() && !value.getCallActive();
        microphone.setEnabled(open && !value.getChangingMicrophone());
        microphone.setText(RiderLanguage.t(value.getMicrophoneEnabled() ? "Mikrofon\nKapat" : "Mikrofon\nAç"));
        output.setEnabled(open);
        output.setText(RiderLanguage.t(value.getEffectiveOutputMuted() ? "Sesi Aç" : "Sesi Kapat"));
    }

    private String name(String uid) {
        String known = names.get(uid);
        if (known != null) return known;
        names.put(uid, RiderLanguage.t("Katılımcı"));
        OracleDatabase.getInstance().collection("publicProfiles").document(uid).getForDisplay().addOnSuccessListener(profile -> {
            String username = profile.getString("username");
            if (username == null || isDestroyed()) return;
            names.put(uid, username);
            if (session != null) show(session);
        });
        return names.get(uid);
    }

    /** The group document tells when the call has ended and whether this user may end it for all. */
    private void watchGroup(VoiceRoomService.Session value) {
        if (groupListener != null) groupListener.remove();
        String callId = value.getCallId(), me = value.getUid();
        groupListener = OracleDatabase.getInstance().collection("socialGroups").document(value.getGroupId())
                .addSnapshotListener((group, error) -> {
                    if (error != null || group == null || isDestroyed()) return;
                    if (!Objects.equals(callId, RiderSocialGroups.activeCallId(group))) {
                        Toast.makeText(this, RiderLanguage.t("Görüşme artık açık değil."), Toast.LENGTH_SHORT).show();
                        leave();
                        return;
                    }
                    Object admins = group.get("admins");
                    canEndForAll = me.equals(RiderSocialGroups.activeCallField(group, "startedBy"))
                            || admins instanceof List && ((List<?>) admins).contains(me);
                    endForAll.setVisibility(canEndForAll ? android.view.View.VISIBLE : android.view.View.GONE);
                });
    }

    private void toggleMicrophone() {
        if (service == null || session == null) return;
        if (session.getMicrophoneEnabled()) { service.setMicrophoneEnabled(false); return; }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, MIC_REQUEST);
            return;
        }
        service.setMicrophoneEnabled(true);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode == MIC_REQUEST && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED
                && service != null) service.setMicrophoneEnabled(true);
    }

    /** Ends the service's session only while it is still this call. */
    private void leave() {
        VoiceRoomService.Session current = service == null ? null : service.currentSession();
        if (current != null && session != null && Objects.equals(current.getCallId(), session.getCallId())) service.endSession();
        finish();
    }

    private void endForEveryone() {
        VoiceRoomService.Session value = session;
        if (value == null || !canEndForAll) return;
        SocialApi.request("groupCallEnd", SocialApi.data("groupId", value.getGroupId(), "callId", value.getCallId()),
                result -> leave(), error -> Toast.makeText(this, error, Toast.LENGTH_SHORT).show());
    }

    @Override protected void onResume() {
        super.onResume();
        if (service != null) service.setSpeakerIndicatorsVisible(true);
    }

    @Override protected void onPause() {
        if (service != null) service.setSpeakerIndicatorsVisible(false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (groupListener != null) groupListener.remove();
        if (service != null) service.removeListener(listener);
        unbindService(connection);
        super.onDestroy();
    }
}
