package com.obtalor.riderchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.obtalor.riderchat.shared.session.SharedSessionController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import okhttp3.OkHttpClient;

/**
 * The launcher activity and hub: it holds the session state that the screens share and hands each
 * job on to the controller that owns it.
 */
public class MainActivity extends Activity {
    /** Saves one boolean profile setting chosen on a switch. */
    interface ProfileBooleanSaver { void save(MainActivity context, boolean value); }

    static WeakReference<MainActivity> activeInstance = new WeakReference<>(null);
    /** Peer of the direct chat on screen. */
    static String activeDirectPeerUid;
    /** Super-admin accounts, as the server's role route names them. */
    private static final Set<String> superAdmins = new HashSet<>();

    FirebaseAuth auth;
    OracleDatabase db;
    RiderStyle.Theme theme;
    LinearLayout layout;
    boolean riderMode, resumed, registrationInFlight, deletingRoom;
    int screenVersion, loginScreen = -1;
    String username, displayedOwnRiderId = "", profilePhotoBase64 = "";
    String pendingInvite, pendingProfileRiderId, restoreRoomId, restoreRoomName;
    View voiceRoomShortcut, leaveVoiceButton, inviteButton;
    Dialog riderChatDialog;
    OracleDatabase.ListenerRegistration activeRoomListener, membersListener;
    final Map<String, TextView> speakerAvatars = new HashMap<>();
    final Map<String, String> knownRoomCodes = new HashMap<>();
    final Handler friendPresenceHandler = new Handler(Looper.getMainLooper());
    TextView microphoneStatus;
    Button joinVoiceButton, microphoneButton, outputMuteButton, chatButton;
    LinearLayout musicContainer;
    RoomMusic roomMusic;
    RoomChat roomChat;
    /** {roomId, messageId} of a room mention to show when that room's chat opens. */
    String[] pendingRoomMention;
    DirectChatMedia directMedia;
    RiderProfileExtras profileExtras;
    RiderPremiumExtras premiumExtras;

    final RiderScreenState screenState = new RiderScreenState();
    final RiderVoiceState voiceState = new RiderVoiceState();
    final RiderTabScrollState tabScrollState = new RiderTabScrollState();
    final RiderScreenListeners screenListeners = new RiderScreenListeners();
    final RiderOwnProfileCache ownProfileCache = new RiderOwnProfileCache();
    final RiderProfileImageCache profileImages = new RiderProfileImageCache();
    final RiderSessionScope sessionScope = new RiderSessionScope();
    final RiderVoiceNetwork voiceNetwork = new RiderVoiceNetwork();
    final RiderVideoDownload videoDownload = new RiderVideoDownload(this);
    final RiderVideoEditor videoEditor = new RiderVideoEditor(this);
    final RiderStatuses riderStatuses = new RiderStatuses(this, videoDownload);
    final RiderViewFactory viewFactory = new RiderViewFactory(this);
    final RiderPageViews pageViews = new RiderPageViews(this);
    final RiderCommonViews commonViews = new RiderCommonViews(this);
    final RiderHeaderViews headerViews = new RiderHeaderViews(this);
    final RiderActivityLifecycle lifecycle = new RiderActivityLifecycle(this);
    final RiderNavigationController navigation = new RiderNavigationController(this);
    final RiderAuthController authController = new RiderAuthController(this);
    final RiderSessionController sessionController = new RiderSessionController(this);
    final RiderPushNavigation pushNavigation = new RiderPushNavigation(this);
    final RiderPrivacyController privacyController = new RiderPrivacyController(this);
    final RiderUsernameTransition usernameTransitions = new RiderUsernameTransition(this);
    final RiderProfilePublisher profilePublisher = new RiderProfilePublisher(this);
    final RiderProfilePresence profilePresence = new RiderProfilePresence(this);
    final RiderProfileDetails profileDetails = new RiderProfileDetails(this);
    final RiderProfileEditor profileEditor = new RiderProfileEditor(this);
    final RiderProfileScreen profileScreen = new RiderProfileScreen(this);
    final RiderPremiumController premiumController = new RiderPremiumController(this);
    final RiderSettingsScreen settingsScreen = new RiderSettingsScreen(this);
    final RiderAdminScreen adminScreen = new RiderAdminScreen(this);
    final RiderModeController modeController = new RiderModeController(this);
    final RiderHomeScreen homeScreen = new RiderHomeScreen(this);
    final RiderRoomListScreen roomListScreen = new RiderRoomListScreen(this);
    final RiderRoomInviteController roomInvites = new RiderRoomInviteController(this);
    final RiderVoiceSessionController voiceSessionController = new RiderVoiceSessionController(this);
    final RiderSpeakerPhotos speakerPhotos = new RiderSpeakerPhotos(this);
    final RiderInboxScreen inboxScreen = new RiderInboxScreen(this);
    final RiderFriendsScreen friendsScreen = new RiderFriendsScreen(this);
    final RiderFriendActions friendActions = new RiderFriendActions(this);
    final RiderMemberProfile memberProfile = new RiderMemberProfile(this);
    final RiderDirectChatScreen directChat = new RiderDirectChatScreen(this);
    final RiderGroupChatScreen groupChat = new RiderGroupChatScreen(this);
    final RiderCallController callController = new RiderCallController(this);
    final RiderLinkInvites linkInvites = new RiderLinkInvites(this);
    final RiderSocialGroups socialGroups = new RiderSocialGroups(this);
    final RiderNotesController notesController = new RiderNotesController(this);
    final RiderSocialNotices socialNoticeController = new RiderSocialNotices(this);
    final RiderReadController readController = new RiderReadController(this);
    final VoiceRoomService.Listener voiceListener = session -> updateVoiceSession(session);

    // ---- Activity lifecycle, routed to RiderActivityLifecycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.afterCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.afterResume();
    }

    @Override
    protected void onPause() {
        lifecycle.beforePause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycle.afterStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.beforeDestroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        lifecycle.onFocus(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        lifecycle.newIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        lifecycle.saveState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lifecycle.activityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        lifecycle.permissionsResult(requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        navigation.onBackPressed(super::onBackPressed);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        navigation.beforeTouch(event);
        boolean handled = super.dispatchTouchEvent(event);
        return navigation.afterTouch(event, handled);
    }

    // ---- Session and identity ----

    static String pairId(String a, String b) {
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    static boolean isSuperAdminAccount(String uid) {
        synchronized (superAdmins) { return uid != null && superAdmins.contains(uid); }
    }

    boolean isSuperAdmin() { return isSuperAdminAccount(myUid()); }

    /** Asks the server for this account's role, so isSuperAdminAccount knows a super-admin. */
    /** Feeds the shared session (the status card): the signed-in account, its name, ID token and Premium status. */
    void publishSession() {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null || username == null) return;
        String uid = user.getUid(), name = username;
        user.getIdToken(false).addOnSuccessListener(result -> {
            if (uid.equals(myUid())) SharedSessionController.updateSession(uid, name, result.getToken(), Boolean.TRUE.equals(RiderPremiumApi.cachedActive()));
        });
    }

    void refreshRole() {
        String uid = myUid();
        if (uid == null) return;
        SocialApi.request("role", new org.json.JSONObject(), data -> {
            synchronized (superAdmins) {
                if ("super".equals(data.optString("role"))) superAdmins.add(uid); else superAdmins.remove(uid);
            }
        }, error -> { });
    }

    String myUid() { return auth == null ? null : auth.getUid(); }
    OracleDatabase database() { return db; }
    long socialTicket() { return sessionScope.ticket(); }
    boolean socialCurrent(String uid, long ticket) { return sessionScope.matches(uid, myUid(), ticket); }
    int currentScreenVersion() { return screenVersion; }
    boolean onScreen(int version) { return version == screenVersion && !isFinishing() && !isDestroyed(); }
    boolean isScreenResumed() { return resumed && !isFinishing() && !isDestroyed(); }
    boolean penaltyForeground() { return resumed && !isFinishing() && !isDestroyed(); }
    void penaltyAccountReleased() { checkUser(); }
    String profileDisplayName() { return username == null ? "" : username; }
    String currentChatSenderName() { return profileDisplayName(); }
    /** Group voice leveling is on until switched off (MicrophoneNoiseFilter reads it so). */
    boolean saving(String key) { return getSharedPreferences(AutomaticPowerSaver.FILE, MODE_PRIVATE).getBoolean(key, MicrophoneNoiseFilter.GROUP_LEVEL_KEY.equals(key)); }

    void checkUser() { authController.checkUser(); refreshRole(); }
    void showLogin() { authController.showLogin(); }
    void showForgotPassword() { authController.showForgotPassword(); }
    String loginErrorMessage(Exception e) { return authController.loginErrorMessage(e); }
    void showAccountDeletion() { authController.showAccountDeletion(); }
    void logout() { sessionController.logout(); }
    void showRestrictedAccount() { sessionController.showRestrictedAccount(); }

    /** Ends the signed-in user's social state: session tickets, screen hooks and unread listeners. */
    void closeSocialSession() {
        sessionScope.invalidate();
        SharedSessionController.clearSession();
        screenState.clearSession();
        privacyController.closeSession();
        usernameTransitions.closeSession();
        headerViews.clearSession();
        memberProfile.closeSession();
        clearUnreadMessageListeners();
    }

    void clearPendingSessionNavigation() { pushNavigation.clearPendingSessionNavigation(); }
    void captureDirectPush(Intent intent) { pushNavigation.captureDirectPush(intent); }
    void openPendingDirectPush() { pushNavigation.openPendingDirectPush(); }
    void openCallFromPush(Intent intent) { callController.openCallFromPush(intent); }
    void startIncomingCallListener() { callController.startIncomingCallListener(); }
    void publishPublicProfile() { profilePublisher.publishPublicProfile(); }
    void publishPublicProfile(String riderId) { profilePublisher.publishPublicProfile(riderId); }
    void publishWritingLanguage() { profilePublisher.publishWritingLanguage(); }
    void checkUsernameTransition(String uid, String riderId) { usernameTransitions.checkUsernameTransition(uid, riderId); }
    OracleDatabase.DocumentReference usernameTransition(String uid) { return usernameTransitions.usernameTransition(uid); }
    Map<String, Object> usernameDecision(String riderId, String decision) { return usernameTransitions.usernameDecision(riderId, decision); }

    /** A call of this device was accepted: voice notes and room music stop so the call has the audio. */
    static void onPrivateCallAccepted() {
        MainActivity host = activeInstance.get();
        if (host == null) return;
        host.leaveVoiceNotes();
        RiderSocialTools.stopAudio();
        if (host.screenState.refreshCallShortcut != null) host.screenState.refreshCallShortcut.run();
    }

    // ---- Messages ----

    /** Shows a short notice; the CODE: prefix of API errors is not for the user. */
    void message(String text) {
        if (text == null || isFinishing()) return;
        String shown = text.replaceFirst("^[A-Z_]+:\\s*", "");
        Toast.makeText(this, RiderLanguage.t(shown), Toast.LENGTH_SHORT).show();
    }

    String errorText(Exception error) { return RiderUiValues.errorText(error); }

    void copyChatText(String text) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("RiderChat", text));
        message("Kopyalandı");
    }

    // ---- Look: theme and view factories ----

    RiderStyle.Theme currentTheme() {
        if (theme == null) theme = RiderStyle.theme(this);
        return theme;
    }

    int dp(int value) { return RiderStyle.dp(this, value); }
    int sectionGap() { return dp(14); }
    LinearLayout column(int horizontalDp, int verticalDp) { return viewFactory.column(horizontalDp, verticalDp); }
    TextView polishedText(String value, int sizeSp, int color, boolean strong) { return viewFactory.polishedText(value, sizeSp, color, strong); }
    Button polishedButton(String label, int fill, int color, int textColor, Runnable action) {
        return viewFactory.polishedButton(label, fill, color, textColor, action, currentTheme(), false);
    }
    GradientDrawable polishedBackground(int fill, int second, int cornerDp) { return viewFactory.polishedBackground(fill, second, cornerDp); }
    LinearLayout compactTab(String label, Runnable select) { return viewFactory.compactTab(label, select, currentTheme()); }
    void styleInboxTab(LinearLayout tab, boolean selected) { viewFactory.styleInboxTab(tab, selected, currentTheme()); }
    EditText designSearch(String hint) { return viewFactory.designSearch(hint); }
    void watchDesignSearch(EditText search, Runnable render) { viewFactory.watchDesignSearch(search, render); }
    Button returnButton(String label, Runnable action) { return commonViews.returnButton(label, action); }
    void roundBrandLogo(ImageView image) { commonViews.roundBrandLogo(image); }
    Button designAction(String label, Runnable action) { return commonViews.designAction(label, action); }
    LinearLayout sectionLink(String title, String link, Runnable open) { return commonViews.sectionLink(title, link, open); }
    LinearLayout pageHeader(String title, View right) { return headerViews.pageHeader(title, right); }
    LinearLayout brandHeader(String subtitle, View right) { return headerViews.brandHeader(subtitle, right); }
    View globalSenderHeader(String uid, String title, int screen, LruCache<String, Task<Bitmap>> requests, View bubble) {
        return headerViews.globalSenderHeader(uid, title, screen, requests, bubble);
    }
    LinearLayout fullScreen(int padding) { return pageViews.fullScreen(padding); }
    void setup(String title) { pageViews.setup(title); }
    TextView text(String body) { return pageViews.text(body); }
    Button button(String label, int fill, Runnable click) { return pageViews.button(label, fill, click); }
    EditText field(String prompt) { return pageViews.field(prompt); }
    LinearLayout.LayoutParams params() { return pageViews.params(); }
    LinearLayout passwordField(EditText entry, int color) { return pageViews.passwordField(entry, color); }
    void addSectionContent(LinearLayout context, View content) { pageViews.addSectionContent(context, content); }
    Button overflowButton(String description) { return pageViews.overflowButton(description); }
    void showThemedChoices(String title, String[] labels, int destructive, boolean cancel, IntConsumer callback) {
        pageViews.showThemedChoices(title, labels, destructive, cancel, callback);
    }
    void showThemedChoices(String title, String[] labels, int[] symbols, int destructive, boolean cancel, IntConsumer callback) {
        pageViews.showThemedChoices(title, labels, symbols, destructive, cancel, callback);
    }
    void placeButton(LinearLayout panel, Button button, int spacing) { pageViews.placeButton(panel, button, spacing); }
    LinearLayout designSection(LinearLayout parent, String title) { return pageViews.designSection(parent, title); }
    void themedNotice(String title, String message, boolean success) { pageViews.themedNotice(title, message, success); }
    ImageButton directComposerIcon(int icon, String description) { return pageViews.directComposerIcon(icon, description); }
    void enableMessageSwipeReply(View bubble, Runnable reply) { pageViews.enableMessageSwipeReply(bubble, reply); }
    void setFriendAvatarPlaceholder(ImageView image, String name) { pageViews.setFriendAvatarPlaceholder(image, name); }
    void addSocialContactActions(LinearLayout parent, String uid, String name, Runnable before, boolean emphasized) {
        pageViews.addSocialContactActions(parent, uid, name, before, emphasized);
    }
    Button rejoinButton(Runnable click) { return pageViews.rejoinButton(click); }
    RiderStyle.Theme themeForMode(RiderStyle.Theme theme, boolean neon) { return settingsScreen.themeForMode(theme, neon); }
    void applySelectedTheme(RiderStyle.Theme selected) { settingsScreen.applySelectedTheme(selected); }
    void previewPremiumTheme(RiderStyle.Theme theme) { premiumController.previewPremiumTheme(theme); }

    /** Sets the glyph of a voice-room control button, drawn above its label. */
    void setControlIcon(View button, int glyph) {
        if (!(button instanceof TextView)) return;
        ((TextView) button).setCompoundDrawablesWithIntrinsicBounds(null,
                RiderNavIcon.drawable(this, glyph, ((TextView) button).getCurrentTextColor(), 22), null, null);
    }

    /** A compact bar that returns to the voice room the user is in. */
    void placeCompactReturn(LinearLayout parent, String label, Runnable open) {
        Button back = polishedButton(label, currentTheme().accentSoft, currentTheme().accentSoft, currentTheme().accent, open);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(40));
        lp.bottomMargin = dp(8);
        parent.addView(back, lp);
    }

    void applyDisplayHz(boolean high) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.preferredRefreshRate = high ? 0f : 60f;
        getWindow().setAttributes(attributes);
    }

    /** Lifts the refresh-rate cap again, e.g. right after leaving rider mode. */
    void pulseHighRefreshRate() { applyDisplayHz(true); }

    void saveMode(String key, boolean enabled) {
        getSharedPreferences(AutomaticPowerSaver.FILE, MODE_PRIVATE).edit().putBoolean(key, enabled).apply();
    }

    // ---- Navigation and screens ----

    void riderBottomNavigation(LinearLayout root, int selected) { navigation.riderBottomNavigation(root, selected); }
    void riderBottomNavigation(LinearLayout root, int selected, int topMarginDp) { navigation.riderBottomNavigation(root, selected, topMarginDp); }
    LinearLayout openSocialTab(int selected, View trailing) { return navigation.openSocialTab(selected, trailing); }
    LinearLayout scrollContent(LinearLayout root) { return navigation.scrollContent(root); }
    LinearLayout scrollContent(LinearLayout root, String key) { return navigation.scrollContent(root, key); }
    void restoreTabScroll(ScrollView scroll, String key) { tabScrollState.restore(scroll, key); }
    Runnable directChatReturn() { return navigation.directChatReturn(); }
    void stopListeners() { lifecycle.stopListeners(); }
    void observeScreen(OracleDatabase.ListenerRegistration registration) { screenListeners.addScreen(registration); }
    void clearProfileListeners() { screenListeners.clearScreen(); headerViews.clearScreen(); profilePresence.clear(); }

    void showHome() { homeScreen.render(); startIncomingCallListener(); }
    void suspendHomeDiscovery() { homeScreen.suspendDiscovery(); }
    void refreshHomeDiscovery() { homeScreen.refreshDiscovery(); }
    /** Keeps the home call button's refresher for later resumes and syncs the button now. */
    void setHomeCallShortcut(Runnable refresh) { screenState.refreshCallShortcut = refresh; refresh.run(); }
    void showRooms() { roomListScreen.showRooms(); }
    void showInbox() { inboxScreen.showInbox(0); }
    void showRiderPlaza() { inboxScreen.showRiderPlaza(); }
    void showFriends() { friendsScreen.showFriends(); }
    void findFriend(String riderId) { friendsScreen.findFriend(riderId); }
    void showCallHistory() { new RiderCallHistoryScreen(this).open(null); }
    void showMyProfile() { profileScreen.showMyProfile(); }
    void showSettings() { settingsScreen.showSettings(); }
    void showPrivacy() { privacyController.showPrivacy(); }
    void showAdminPanel() { adminScreen.showAdminPanel(); }
    void showAdminPremiumCodes() { premiumController.showAdminPremiumCodes(); }
    void showPremiumActivation() { premiumController.showPremiumActivation(); }
    void showPremiumGiftInfo() { premiumController.showPremiumGiftInfo(); }
    void openPremiumFeature(Runnable open) { premiumController.openPremiumFeature(open); }
    LinearLayout premiumCrownAction(String text, Runnable action, boolean soft) { return premiumController.premiumCrownAction(text, action, soft); }
    void showMemberProfile(String uid) { memberProfile.showMemberProfile(uid); }
    void showDirectMessages(String peer) { directChat.showDirectMessages(peer); }
    void showDirectMessages(String peer, Runnable back) { directChat.showDirectMessages(peer, null, back); }
    void showChatMessages(LinearLayout box, OracleDatabase.CollectionReference messages, TextView error, Consumer<Timestamp> markRead) {
        groupChat.render(box, messages, error, markRead);
    }
    void startPrivateCall(String uid, String name) { callController.startPrivateCall(uid, name); }
    void startPrivateCall(String uid, String name, boolean video) { callController.startPrivateCall(uid, name, video); }
    void sendFriendRequest(String uid) { friendActions.sendFriendRequest(uid); }
    void acceptFriend(String uid) { friendActions.acceptFriend(uid); }
    void rejectFriend(String uid) { friendActions.rejectFriend(uid); }
    void watchProfileAccess(Dialog dialog, String uid) { privacyController.watchProfileAccess(dialog, uid); }
    void confirmDisconnect(String uid, String target, String name, boolean block) { privacyController.confirmDisconnect(uid, target, name, block); }
    void confirmUnblock(String uid, String target, String name, Runnable done) { privacyController.confirmUnblock(uid, target, name, done); }
    OracleDatabase.DocumentReference blockedPerson(String uid, String other) { return privacyController.blockedPerson(uid, other); }
    OracleDatabase.Query latestFriendSessions(String uid) { return profilePresence.latestFriendSessions(uid); }
    long friendOnlineUntil(OracleDatabase.QuerySnapshot sessions) { return profilePresence.friendOnlineUntil(sessions); }
    void confirmRiderMode() { modeController.confirmRiderMode(); }
    void riderModeMenu() { modeController.riderModeMenu(); }
    void addRiderTabs(LinearLayout root, int selected) { modeController.addRiderTabs(root, selected); }
    void showRiderTab() { modeController.showRiderTab(); }
    void showRiderSoundOptions() { modeController.showRiderSoundOptions(); }
    void openRiderPeer(String uid) { modeController.openRiderPeer(uid); }
    void showRiderNotes() { notesController.open(); }
    void leaveVoiceNotes() { notesController.leave(); }

    // ---- Own profile ----

    ImageView profileAvatar(int size) { return profileDetails.profileAvatar(size); }
    void displayOwnAvatar(ImageView avatar) { profileDetails.displayOwnAvatar(avatar); }
    void showProfilePhotoPreview() { profileDetails.showProfilePhotoPreview(); }
    void showProfilePhotoPreview(String uid, String thumbnail) { profileDetails.showProfilePhotoPreview(uid, thumbnail); }
    void showPhotoActions(View invoker) { profileDetails.showPhotoActions(invoker); }
    void profileAction(View anchor, String label, int symbol, Runnable action) { profileDetails.profileAction(anchor, label, symbol, action); }
    void showOwnProfileAsVisitor() { profileDetails.showOwnProfileAsVisitor(); }
    void ensureProfileCache(String uid) { ownProfileCache.ensure(uid); }
    void observeProfileLikes(String uid, TextView likes) { profilePresence.observeProfileLikes(uid, likes); }
    void observeProfileFriendCounts(String uid, TextView friends, TextView online) {
        profilePresence.observeProfileFriendCounts(uid, friends, online);
    }
    void showEditBiography() { profileEditor.showEditBiography(); }
    void showChangeDisplayName() { profileEditor.showChangeDisplayName(); }
    void showChangeEmail() { profileEditor.showChangeEmail(); }
    void showChangePassword() { profileEditor.showChangePassword(); }
    void selectProfilePhoto() { profileEditor.selectProfilePhoto(); }
    void savePhoto(String uid, String thumbnail, String preview) { profileEditor.savePhoto(uid, thumbnail, preview); }
    void addProfileBooleanSwitch(LinearLayout body, String label, boolean checked, ProfileBooleanSaver saver) {
        profileScreen.addProfileBooleanSwitch(body, label, checked, saver);
    }
    void showNoiseLevelChoices(TextView preview, Runnable changed) { profileScreen.showNoiseLevelChoices(preview, changed); }
    void openVisitorGallery(String uid) { premiumExtras.openGallery(uid, false); }
    View statusAvatar(ImageView image, int size, String uid, String name, Runnable click) {
        return riderStatuses.avatar(image, size, uid, name, false, click);
    }

    // ---- Rooms and voice ----

    void joinRoom(String roomId, String title) { voiceSessionController.joinRoom(roomId, title); }
    void joinWithCallPermission(String roomId, String title) { voiceSessionController.joinWithCallPermission(roomId, title); }
    void stopVoice() { voiceSessionController.stopVoice(); }
    void refreshVoiceControls() { voiceSessionController.refreshVoiceControls(); }
    void maybeOpenMicrophone() { voiceSessionController.maybeOpenMicrophone(); }
    void setRoomEarpieceProximity(boolean enabled) { voiceSessionController.setRoomEarpieceProximity(enabled); }
    void updateVoiceSession(VoiceRoomService.Session session) { voiceSessionController.updateVoiceSession(session); }
    void closeRoomMusic() { voiceSessionController.closeRoomMusic(); }
    void closeRoomChat() { voiceSessionController.closeRoomChat(); }
    void acceptRoomMessage(String peer, String id) { roomInvites.acceptRoomMessage(peer, id); }
    void openInvitation(String roomId) { linkInvites.acceptInvitation(roomId); }

    String activeHomeRoomName() {
        return voiceState.voiceRoomId != null && !voiceState.leavingRoom ? voiceState.voiceRoomName : null;
    }

    void openActiveHomeRoom() {
        if (voiceState.voiceRoomId != null) displayRoom(voiceState.voiceRoomId, voiceState.voiceRoomName);
    }

    /** Opens a room from a card: a public room at once, a closed or hidden one for its owner, a member or with its password. */
    void openRoomWithCode(String roomId, String name, String visibility) {
        if ("public".equals(visibility) || roomId.equals(voiceState.voiceRoomId) || isSuperAdmin()) {
            joinRoom(roomId, name);
            return;
        }
        roomInvites.openProtectedRoom(roomId, name);
    }

    /** "Davete Katıl": a typed invite code joins its room. */
    void enterInvitation() {
        askInviteCode(RiderLanguage.t("Davete Katıl"), code -> roomInvites.redeemInvite(code, null));
    }

    private void askInviteCode(String title, Consumer<String> redeem) {
        Dialog dialog = new Dialog(this);
        LinearLayout panel = RiderPanels.panel(this, title, dialog::dismiss);
        EditText input = designSearch(RiderLanguage.t("Davet kodu"));
        panel.addView(input, new LinearLayout.LayoutParams(-1, dp(48)));
        placeButton(panel, polishedButton("Katıl", currentTheme().accent, currentTheme().accent, currentTheme().onAccent, () -> {
            String code = input.getText().toString().trim();
            if (code.isEmpty()) { message("Davet kodunu yaz."); return; }
            dialog.dismiss();
            redeem.accept(code);
        }), 12);
        RiderPanels.showPanel(this, dialog, panel);
    }

    /** Builds the voice room screen for a room, without joining its voice chat. */
    void displayRoom(String roomId, String title) {
        stopListeners();
        LinearLayout root = fullScreen(16);
        voiceState.viewedRoomId = roomId;
        voiceState.viewedRoomName = title;
        RiderStyle.Theme t = currentTheme();
        Button options = overflowButton("Oda seçenekleri");
        // The owner (or a super admin) may delete the room; anyone else may report it.
        // The owner (or a super admin) may also edit the room's identity (its premium look).
        options.setOnClickListener(v -> db.collection("rooms").document(roomId).get().addOnSuccessListener(room -> {
            boolean owner = myUid() != null && myUid().equals(room.getString("ownerId")) || isSuperAdmin();
            pageViews.showOverflow(v, owner ? new String[]{"Oda Kimliği", "Odayı Sil"} : new String[]{"Şikâyet Et"}, 0, choice -> {
                if (owner && choice == 0) premiumExtras.openRoom(roomId);
                else if (owner) voiceSessionController.confirmRoomDeletion(roomId);
                else RiderSocialTools.reportContent(this, "room", null, "rooms/" + roomId, null);
            });
        }));
        LinearLayout header = pageHeader(title, options);
        // The room's premium icon, shown by bindRoom once the room's look has one.
        ImageView icon = new ImageView(this);
        icon.setVisibility(View.GONE);
        header.addView(icon, 0, new LinearLayout.LayoutParams(dp(36), dp(36)));
        root.addView(header);
        microphoneStatus = polishedText("", 13, t.muted, false);
        root.addView(microphoneStatus);
        LinearLayout people = column(0, 6);
        root.addView(people, new LinearLayout.LayoutParams(-1, 0, 1));
        musicContainer = column(0, 0);
        root.addView(musicContainer);
        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER);
        microphoneButton = polishedButton("Mikrofon", t.surface, t.surface, t.ink, voiceSessionController::toggleMicrophone);
        outputMuteButton = polishedButton("Sesi Kapat", t.surface, t.surface, t.ink, () -> {
            if (voiceState.voiceService != null) voiceState.voiceService.toggleOutputMuted();
        });
        // The room chat exists once the user has joined the voice chat.
        chatButton = polishedButton("Sohbet", t.surface, t.surface, t.ink, () -> {
            if (roomChat != null) roomChat.open(); else message("Ses odasına bağlanmayı bekle.");
        });
        Button route = polishedButton("Ses çıkışı", t.surface, t.surface, t.ink, voiceSessionController::showAudioRouteMenu);
        Button invite = polishedButton("Davet", t.surface, t.surface, t.ink, () -> roomInvites.showRoomInviteChoices(roomId, title));
        inviteButton = invite;
        for (Button b : new Button[]{microphoneButton, outputMuteButton, route, chatButton, invite}) {
            controls.addView(b, new LinearLayout.LayoutParams(0, dp(56), 1));
        }
        root.addView(controls);
        LinearLayout bottom = new LinearLayout(this);
        joinVoiceButton = polishedButton("Sohbete Katıl", t.accent, t.accent, t.onAccent, () -> joinWithCallPermission(roomId, title));
        Button leave = polishedButton("Ayrıl", t.dangerSoft, t.dangerSoft, t.danger, voiceSessionController::leaveVoiceChat);
        leaveVoiceButton = leave;
        bottom.addView(joinVoiceButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        bottom.addView(leave, new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(bottom);
        if (premiumExtras != null) premiumExtras.bindRoom(roomId, root, people, bottom, controls, icon);
        activeRoomListener = db.collection("rooms").document(roomId).collection("members").addSnapshotListener((members, error) -> {
            if (members == null || !title.equals(voiceState.viewedRoomName)) return;
            people.removeAllViews();
            speakerAvatars.clear();
            for (OracleDatabase.DocumentSnapshot member : members.getDocuments()) {
                String name = member.getString("username");
                String shown = name == null ? RiderLanguage.t("RiderChat üyesi") : name;
                // Each row has its own avatar, so a photo never covers the name beside it.
                LinearLayout row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView avatar = polishedText("", 14, t.ink, true);
                avatar.setGravity(Gravity.CENTER);
                row.addView(avatar, new LinearLayout.LayoutParams(dp(36), dp(36)));
                TextView label = polishedText(shown, 15, t.ink, false);
                label.setPadding(dp(10), 0, 0, 0);
                row.addView(label);
                // Another member's row sets how loud this listener hears them.
                if (!member.getId().equals(myUid())) row.setOnClickListener(v -> showSpeakerVolume(member.getId(), shown));
                people.addView(row);
                speakerAvatars.put(member.getId(), avatar);
                speakerPhotos.loadSpeakerPhoto(member.getId(), avatar, shown.isEmpty() ? "?" : shown.substring(0, 1).toUpperCase(java.util.Locale.ROOT));
            }
            if (voiceState.voiceService != null) voiceState.voiceService.setSpeakerIndicatorsVisible(resumed && !speakerAvatars.isEmpty());
            refreshSpeakingRings();
        });
        refreshVoiceControls();
    }

    /** Marks the members who are speaking now. */
    void refreshSpeakingRings() {
        VoiceRoomService.Session session = voiceState.voiceSession;
        Set<String> speaking = session == null ? new HashSet<>() : session.getSpeakingUids();
        for (Map.Entry<String, TextView> entry : speakerAvatars.entrySet()) {
            entry.getValue().setAlpha(speaking.contains(entry.getKey()) ? 1f : .7f);
        }
    }

    /** Shows or hides the floating shortcut back to the connected room. */
    void refreshVoiceShortcut() {
        if (voiceRoomShortcut != null) voiceRoomShortcut.setVisibility(
                voiceState.voiceRoomId != null && !voiceState.voiceRoomId.equals(voiceState.viewedRoomId) ? View.VISIBLE : View.GONE);
    }

    /** The room music volume, kept by the voice service. */
    void showMusicVolume(String roomId) {
        if (voiceState.voiceService == null) return;
        Dialog dialog = new Dialog(this);
        LinearLayout panel = RiderPanels.panel(this, RiderLanguage.t("Müzik sesi"), dialog::dismiss);
        // 0–150 %: above 100 the player boosts with a LoudnessEnhancer.
        TextView percent = new TextView(this);
        SeekBar volume = new SeekBar(this);
        volume.setMax(150);
        volume.setProgress(voiceState.voiceService.getMusicVolume(roomId));
        percent.setText("%" + volume.getProgress());
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                percent.setText("%" + value);
                if (user && voiceState.voiceService != null) voiceState.voiceService.setMusicVolume(roomId, value);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        panel.addView(percent);
        panel.addView(volume);
        RiderPanels.showPanel(this, dialog, panel);
    }

    /** A slider for one member's voice in this listener's room audio, 0–150 %. */
    void showSpeakerVolume(String uid, String name) {
        if (voiceState.voiceService == null || voiceState.voiceSession == null || !voiceState.voiceSession.getConnected()) return;
        Dialog dialog = new Dialog(this);
        LinearLayout panel = RiderPanels.panel(this, name + RiderLanguage.t(" için ses düzeyi"), dialog::dismiss);
        SeekBar volume = new SeekBar(this);
        volume.setMax(150);
        volume.setProgress(voiceState.voiceService.getParticipantVolume(uid));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (user && voiceState.voiceService != null) voiceState.voiceService.setParticipantVolume(uid, value);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        panel.addView(volume);
        RiderPanels.showPanel(this, dialog, panel);
    }

    /** Opens what a notification or mention points at. */
    void openMention(String scope, String id, String senderUid) {
        if ("friendRequests".equals(scope)) {
            showFriends();
            if (screenState.friendRequestsAction != null && screenState.friendRequestsVersion == screenVersion) screenState.friendRequestsAction.run();
            return;
        }
        if ("groupInvites".equals(scope) || "groupAdded".equals(scope)) { socialGroups.showList(); return; }
        if ("globalMessages".equals(scope)) { showRiderPlaza(); return; }
        String[] parts = scope.split("/");
        if (parts.length >= 2 && "directMessages".equals(parts[0]) && senderUid != null) {
            directChat.showDirectMessages(senderUid, id);
        } else if (parts.length >= 2 && "socialGroups".equals(parts[0])) {
            groupChat.pendingJump(parts[0] + "/" + parts[1], id);
            socialGroups.openChat(parts[1], null);
        } else if (parts.length >= 2 && "rooms".equals(parts[0])) {
            // The room chat opens at the message once it is there (it exists while in the voice chat).
            db.collection("rooms").document(parts[1]).get().addOnSuccessListener(room -> {
                if (!room.exists()) return;
                pendingRoomMention = new String[]{parts[1], id};
                joinRoom(parts[1], room.getString("name"));
            });
        }
    }

    // ---- Chat messages ----

    Map<String, OracleDatabase.DocumentSnapshot> messageIndex(List<OracleDatabase.DocumentSnapshot> messages) {
        Map<String, OracleDatabase.DocumentSnapshot> byId = new LinkedHashMap<>();
        for (OracleDatabase.DocumentSnapshot message : messages) byId.put(message.getId(), message);
        return byId;
    }

    /** The quoted message above a reply: its sender and a short preview. */
    void addReplyPreview(LinearLayout bubble, OracleDatabase.DocumentSnapshot message,
                         Map<String, OracleDatabase.DocumentSnapshot> byId, String fallbackName) {
        String replyId = message.getString("replyToId");
        if (replyId == null || replyId.isEmpty()) return;
        OracleDatabase.DocumentSnapshot original = byId.get(replyId);
        String sender = original != null ? original.getString("senderName") : message.getString("replySenderName");
        // Direct messages carry no names: the author is told by senderUid / replySenderUid.
        String author = original != null ? original.getString("senderUid") : message.getString("replySenderUid");
        if (sender == null) sender = author != null && author.equals(myUid()) ? username : fallbackName == null ? "" : fallbackName;
        String quoted = original != null ? original.getString("text") : message.getString("replyText");
        TextView preview = polishedText("↩ " + sender + "\n" + RiderUiValues.chatReplyPreview(quoted == null ? "" : quoted),
                12, currentTheme().muted, false);
        preview.setBackground(polishedBackground(currentTheme().accentSoft, currentTheme().accentSoft, 10));
        preview.setPadding(dp(8), dp(4), dp(8), dp(4));
        bubble.addView(preview, 0);
    }

    void addEditedMessageLabel(LinearLayout bubble, OracleDatabase.DocumentSnapshot message) {
        if (message.get("editedAt") == null) return;
        bubble.addView(polishedText(RiderLanguage.t("Düzenlendi"), 10, currentTheme().muted, false));
    }

    void showMessageActions(OracleDatabase.DocumentSnapshot message, Runnable reply) { showMessageActions(message, reply, null); }

    /** The long-press sheet of a chat message: reply, copy, react, pin, delete own, report. */
    void showMessageActions(OracleDatabase.DocumentSnapshot message, Runnable reply, TextView textView) {
        String uid = myUid();
        boolean own = uid != null && uid.equals(message.getString("senderUid"));
        String text = textView != null ? textView.getText().toString() : message.getString("text");
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (reply != null) { labels.add("Yanıtla"); actions.add(reply); }
        if (text != null && !text.isEmpty()) { labels.add("Kopyala"); actions.add(() -> copyChatText(text)); }
        labels.add("Tepki Ver");
        actions.add(() -> RiderEmojiPicker.show(this, emoji -> {
            Map<String, Object> reaction = new HashMap<>();
            reaction.put("emoji", emoji);
            reaction.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
            message.getReference().collection("reactions").document(uid).set(reaction);
        }));
        labels.add("Sabitle");
        actions.add(() -> message.getReference().update("pinned", true)
                .addOnFailureListener(e -> message(errorText(e))));
        String type = message.getString("type");
        if (own && message.getString("text") != null && (type == null || "text".equals(type))) {
            labels.add("Düzenle");
            actions.add(() -> editMessage(message));
        }
        if (own) {
            labels.add("Sil");
            // A photo, video or voice message takes its stored file along.
            actions.add(() -> (DirectChatMedia.isMedia(message) ? db.batch().delete(message.getReference())
                    .delete(DirectChatMedia.media(message)).commit() : message.getReference().delete())
                    .addOnFailureListener(e -> message(errorText(e))));
        } else {
            labels.add("Şikâyet Et");
            actions.add(() -> RiderSocialTools.reportContent(this, "message", message.getString("senderUid"),
                    message.getReference().getPath(), message.getId()));
        }
        showThemedChoices(RiderLanguage.t("Mesaj"), labels.toArray(new String[0]), own ? labels.size() - 1 : -1, true,
                choice -> actions.get(choice).run());
    }

    /** Own text message: new text, marked edited (editedAt) for "Düzenlendi". */
    private void editMessage(OracleDatabase.DocumentSnapshot message) {
        EditText input = new EditText(this);
        input.setText(message.getString("text"));
        RiderStyle.field(input);
        AlertDialog dialog = RiderStyle.dialog(this).setTitle(RiderLanguage.t("Mesajı Düzenle")).setView(input)
                .setNegativeButton(RiderLanguage.t("Vazgeç"), null)
                .setPositiveButton(RiderLanguage.t("Kaydet"), (ignored, which) -> {
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) return;
                    if (text.length() > 500) { message("Mesaj en fazla 500 karakter olabilir."); return; }
                    message.getReference().update("text", text, "editedAt", OracleDatabase.FieldValue.serverTimestamp())
                            .addOnFailureListener(e -> message(RiderLanguage.t("Mesaj düzenlenemedi: ") + errorText(e)));
                }).create();
        RiderStyle.show(dialog);
    }

    void showRoomMessageActions(OracleDatabase.DocumentSnapshot message) { showMessageActions(message, null, null); }

    /** The pinned messages of a conversation or room. */
    void showPinnedMessages(OracleDatabase.DocumentReference conversation) {
        Dialog dialog = new Dialog(this);
        LinearLayout panel = RiderPanels.panel(this, RiderLanguage.t("Sabitlenen Mesajlar"), dialog::dismiss);
        conversation.collection("messages").whereEqualTo("pinned", true).get().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) { message(errorText(task.getException())); return; }
            if (task.getResult().isEmpty()) panel.addView(polishedText(RiderLanguage.t("Sabitlenen mesaj yok."), 14, currentTheme().muted, false));
            for (OracleDatabase.DocumentSnapshot pinned : task.getResult().getDocuments()) {
                String sender = pinned.getString("senderName");
                panel.addView(polishedText((sender == null ? "" : sender + ": ") + pinned.getString("text"), 14, currentTheme().ink, false));
            }
            RiderPanels.showPanel(this, dialog, panel);
        });
    }

    /** The admin tool that deletes one chat message by its path. */
    void showAdminMessageDelete() {
        if (!isSuperAdmin()) return;
        Dialog dialog = new Dialog(this);
        LinearLayout panel = RiderPanels.panel(this, RiderLanguage.t("Mesaj Sil"), dialog::dismiss);
        EditText path = designSearch("rooms/<oda>/messages/<mesaj>");
        panel.addView(path, new LinearLayout.LayoutParams(-1, dp(48)));
        placeButton(panel, polishedButton("Sil", currentTheme().danger, currentTheme().danger, currentTheme().onAccent, () -> {
            String[] parts = path.getText().toString().trim().split("/");
            if (parts.length < 2 || parts.length % 2 != 0) { message("Geçerli bir mesaj yolu yaz."); return; }
            OracleDatabase.DocumentReference target = db.collection(parts[0]).document(parts[1]);
            for (int i = 2; i < parts.length; i += 2) target = target.collection(parts[i]).document(parts[i + 1]);
            OracleDatabase.DocumentReference doc = target;
            doc.get(OracleDatabase.Source.SERVER).addOnCompleteListener(read -> {
                if (!read.isSuccessful()) { message(errorText(read.getException())); return; }
                if (!read.getResult().exists()) { message("Mesaj bulunamadı."); return; }
                doc.delete().addOnCompleteListener(task -> {
                    message(task.isSuccessful() ? "Mesaj silindi." : errorText(task.getException()));
                    if (task.isSuccessful()) dialog.dismiss();
                });
            });
        }), 12);
        RiderPanels.showPanel(this, dialog, panel);
    }

    void markDirectMessagesRead(String pair, String uid, Timestamp through) { readController.mark(pair, uid, through); }
    void flushReadMarks() { readController.flush(); }

    /** Keeps a group's read mark: run now when the group is visible, and again on each resume. */
    void setVisibleGroupRead(int version, Runnable mark) {
        screenState.markVisibleGroupMessagesRead = () -> { if (onScreen(version)) mark.run(); };
        if (resumed && hasWindowFocus() && onScreen(version)) mark.run();
    }

    /** A live unread count on a friend's message button: the peer's messages after my read mark. */
    void observeUnreadMessages(String pair, String peer, String uid, Button badge) {
        OracleDatabase.DocumentReference chat = db.collection("directMessages").document(pair);
        Timestamp[] through = {null};
        List<OracleDatabase.DocumentSnapshot> received = new ArrayList<>();
        Runnable count = () -> {
            int unread = 0;
            for (OracleDatabase.DocumentSnapshot message : received) {
                Timestamp at = message.getTimestamp("createdAt");
                if (at != null && (through[0] == null || at.compareTo(through[0]) > 0)) unread++;
            }
            badge.setText(unread == 0 ? "" : String.valueOf(unread));
        };
        screenListeners.addUnread(chat.collection("readStates").document(uid).addSnapshotListener((state, error) -> {
            if (state == null) return;
            through[0] = state.getTimestamp("through");
            count.run();
        }));
        screenListeners.addUnread(chat.collection("messages").whereEqualTo("senderUid", peer)
                .addSnapshotListener((unread, error) -> {
                    if (unread == null) return;
                    received.clear();
                    received.addAll(unread.getDocuments());
                    count.run();
                }));
    }

    void clearUnreadMessageListeners() { screenListeners.clearUnread(); }

    // ---- Social notices ----

    void startSocialInbox() { socialNoticeController.start(); }
    void clearSocialNotifications() { socialNoticeController.clear(); }
    void updateHeaderNoticeBadge() { socialNoticeController.updateHeaderBadge(); }
    void showNotificationChoices() { socialNoticeController.showNotifications(); }
    void showNextFriendRequestPopup() { socialNoticeController.showNextFriendRequestPopup(); }
    void setupNotificationChannel() { RiderNotifications.channels(this); }

    OkHttpClient audiusHttp() { return RiderHttpClient.shared(); }
}
