package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RoomChat {

  private static final int MESSAGE_LIMIT = 100;
  private static final int TEXT_LIMIT = 500;

  private final Activity activity;
  private final int messageLimit;
  private final RiderStyle.Theme theme;
  private final OracleDatabase.CollectionReference messages;
  private final String uid;
  private String username;
  private final Button chatButton;
  private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

  private OracleDatabase.ListenerRegistration listener;
  private Set<String> previousIds = new HashSet<>();
  private boolean loadedFromServer;
  private boolean closed;
  private boolean sending;
  private boolean canRead;
  private String draft = "";
  private List<OracleDatabase.DocumentSnapshot> latest;
  private Dialog dialog;
  private LinearLayout history;
  private TextView status;
  private ScrollView scroll;
  private EditText composer;
  private TextView sendButton;
  private TextView replyBar;
  private String readError;
  private boolean firstRender;
  private OracleDatabase.DocumentSnapshot replyingTo;
  private int unread;
  private RiderMentions mentions;
  private String mentionJump;

  RoomChat(Activity activity, OracleDatabase.CollectionReference messages, String uid, String username, Button chatButton) {
    this.activity = activity;
    messageLimit = AutomaticPowerSaver.ultra(activity) ? 20 : AutomaticPowerSaver.saving(activity) ? 30 : 100;
    theme = RiderStyle.theme(activity);
    this.messages = messages;
    this.uid = uid;
    this.username = username;
    this.chatButton = chatButton;
    listenForMessages();
  }

  void openAt(String messageId) {
    mentionJump = messageId;
    if (dialog == null) open(); else render();
  }

  private void listenForMessages() {
    if (closed || listener != null) return;
    readError = null;
    render();
    listener = messages.orderBy("createdAt", OracleDatabase.Query.Direction.DESCENDING)
        .limit(messageLimit)
        .addSnapshotListener(OracleDatabase.MetadataChanges.INCLUDE, (snapshot, error) -> {
          if (closed) return;
          if (error != null) {
            listener = null;
            canRead = false;
            latest = null;
            readError = isPermissionError(error)
                ? RiderLanguage.t("Bu odan\u0131n sohbetine eri\u015fim iznin yok.")
                : RiderLanguage.t("Mesajlar al\u0131namad\u0131. Ba\u011flant\u0131n\u0131 kontrol et.");
            render();
            return;
          }
          if (snapshot == null) return;
          // Снимки из кеша пропускаем — ждём данные с сервера.
          if (snapshot.getMetadata().isFromCache()) {
            if (latest == null) { canRead = false; render(); }
            return;
          }
          latest = snapshot.getDocuments();
          readError = null;
          canRead = true;
          Set<String> currentIds = new HashSet<>();
          for (OracleDatabase.DocumentSnapshot message : latest) {
            String id = message.getId(); currentIds.add(id);
            // Непрочитанные: только новые чужие сообщения и только пока чат закрыт.
            if (loadedFromServer && dialog == null && !previousIds.contains(id) && !uid.equals(message.getString("senderUid"))) unread = Math.min(unread + 1, 100);
          }
          loadedFromServer = true; previousIds = currentIds; updateBadge();
          if (dialog != null) render();
        });
  }

  private void stopListening() {
    if (listener != null) { listener.remove(); listener = null; }
  }

  void open() {
    if (closed || dialog != null) return;
    unread = 0; updateBadge(); firstRender = true;
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(RiderStyle.outlined(activity, theme.page, 24));
    root.setClipToOutline(true);
    root.setFocusableInTouchMode(true);
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setOnDismissListener(ignored -> {
      dialog = null;
      history = null; status = null; scroll = null; composer = null; sendButton = null; replyBar = null; replyingTo = null;
    });

    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16), dp(6), dp(8), dp(6));
    TextView title = label(RiderLanguage.t("Oda sohbeti"), 21, theme.ink);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    if (activity instanceof MainActivity && messages.getParent() != null) {
      TextView pinned = label("\uD83D\uDCCC", 21, theme.accent);
      pinned.setGravity(Gravity.CENTER);
      pinned.setContentDescription(RiderLanguage.t("Sabitlenen mesajlar\u0131 g\u00f6ster"));
      pinned.setOnClickListener(ignored -> ((MainActivity) activity).showPinnedMessages(messages.getParent()));
      header.addView(pinned, new LinearLayout.LayoutParams(dp(44), dp(44)));
    }
    root.addView(header);
    root.addView(RiderTranslate.chatSwitch(
        activity, messages.getParent() == null ? "room" : messages.getParent().getPath()));
    divider(root);

    scroll = new RiderChatScroll(activity); scroll.setFillViewport(true); scroll.setBackground(RiderThemeArtwork.pageBackground(activity, theme)); scroll.setVerticalScrollBarEnabled(false);
    history = new LinearLayout(activity); history.setOrientation(LinearLayout.VERTICAL); history.setPadding(dp(14), dp(14), dp(14), dp(8));
    scroll.addView(history, new FrameLayout.LayoutParams(-1, -2));
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    divider(root);
    status = label("", 13, theme.muted); status.setPadding(dp(16), dp(6), dp(16), 0); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); status.setVisibility(View.GONE); root.addView(status, new LinearLayout.LayoutParams(-1, -2));
    // Плашка «отвечаешь на…»: пока задана цитата, отправка уйдёт с ней; нажатие сбрасывает.
    replyBar = label("", 13, theme.accent); replyBar.setPadding(dp(16), dp(7), dp(12), dp(7));
    replyBar.setBackground(RiderStyle.rounded(activity, theme.accentSoft, 12)); replyBar.setVisibility(View.GONE);
    replyBar.setOnClickListener(ignored -> { replyingTo = null; replyBar.setVisibility(View.GONE); });
    root.addView(replyBar, new LinearLayout.LayoutParams(-1, -2));

    // Поле ввода капсулой и круглая кнопка отправки справа.
    LinearLayout controls = new LinearLayout(activity); controls.setGravity(Gravity.BOTTOM); controls.setPadding(dp(12), dp(8), dp(8), dp(8));
    composer = new EditText(activity); composer.setHint("Mesaj yaz"); composer.setHintTextColor(theme.muted); composer.setTextColor(theme.ink);
    composer.setTextSize(16); composer.setMinHeight(dp(44));
    composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE); composer.setMaxLines(4); composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(TEXT_LIMIT)});
    composer.setBackground(RiderStyle.outlined(activity, theme.surface, 20)); composer.setPadding(dp(14), dp(9), dp(14), dp(9)); composer.setText(draft); composer.setSelection(composer.length());
    composer.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {} @Override public void onTextChanged(CharSequence value, int start, int before, int count) { draft = value.toString(); updateSendButton(); } @Override public void afterTextChanged(Editable value) {} });
    controls.addView(composer, new LinearLayout.LayoutParams(0, -2, 1));
    sendButton = label("↑", 23, theme.onAccent); sendButton.setGravity(Gravity.CENTER); sendButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    sendButton.setContentDescription(RiderLanguage.t("Mesaj g\u00f6nder")); sendButton.setOnClickListener(ignored -> send());
    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(48), dp(48)); sendParams.leftMargin = dp(4);
    controls.addView(sendButton, sendParams);
    mentions = new RiderMentions(composer, root, messages.getParent().getPath() + "/messages");
    root.addView(controls, new LinearLayout.LayoutParams(-1, -2));

    root.requestFocus();
    RiderPanels.showChatPanel(activity, dialog, root);
    Window window = dialog.getWindow();
    if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    listenForMessages(); render();
  }

  private void divider(LinearLayout parent) {
    View line = new View(activity); line.setBackgroundColor(theme.line); parent.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
  }

  private TextView label(String text, int sp, int color) { TextView out = new TextView(activity); out.setText(text); out.setTextSize(sp); out.setTextColor(color); return out; }
  private GradientDrawable rounded(int color, int radiusDp) { GradientDrawable out = new GradientDrawable(); out.setColor(color); out.setCornerRadius(dp(radiusDp)); return out; }

  private void send() {
    if (RiderPenalties.block(activity, "message")) return;
    if (closed || sending || !canRead || composer == null) return;
    String original = draft; String text = original.trim(); if (text.isEmpty()) return;
    Map<String, Object> payload = new HashMap<>(); payload.put("senderUid", uid); payload.put("senderName", username); payload.put("text", text); payload.put("senderLanguage", RiderLanguage.writing()); payload.put("createdAt", OracleDatabase.FieldValue.serverTimestamp());
    OracleDatabase.DocumentSnapshot quoted = replyingTo;
    if (quoted != null && quoted.getString("text") != null) {
      String qt = quoted.getString("text"); String qn = quoted.getString("senderName");
      if (qt.length() > 90) qt = qt.substring(0, 90) + "…";
      payload.put("text", "↪ " + (qn == null ? RiderLanguage.t("\u00dcye") : qn) + ": " + qt.replace('\n', ' ')
          + "\n" + text);
    }
    if (mentions != null) mentions.addTo(payload);
    sending = true; showStatus("Mesaj g\u00f6nderiliyor\u2026"); updateSendButton();
    messages.add(payload)
        .addOnFailureListener(error -> {
          if (!closed && isPermissionError(error) && !RiderPenalties.isPenaltyError(error.getMessage())) retryWithCurrentUsername(payload, original);
          else finishSend(original, error);
        })
        .addOnSuccessListener(docRef -> {
          RiderMentions.dispatch(messages.getParent().getPath() + "/messages", docRef.getId(), payload, null);
          finishSend(original, null);
        });
  }

  private void retryWithCurrentUsername(Map<String, Object> payload, String original) {
    OracleDatabase.getInstance().collection("users").document(uid).get(OracleDatabase.Source.SERVER)
        // Одна повторная попытка, если ник на сервере изменился.
        .addOnSuccessListener(doc -> {
          if (closed) return;
          String current = doc.getString("username");
          if (current == null || current.equals(username)) { finishSend(original, new OracleDatabase.OracleException("Room chat write denied", OracleDatabase.OracleException.Code.PERMISSION_DENIED)); return; }
          username = current; payload.put("senderName", current);
          messages.add(payload)
              .addOnSuccessListener(retryRef -> {
                RiderMentions.dispatch(messages.getParent().getPath() + "/messages", retryRef.getId(), payload, null);
                finishSend(original, null);
              })
              .addOnFailureListener(error -> finishSend(original, error));
        })
        .addOnFailureListener(error -> finishSend(original, error));
  }

  private static boolean isPermissionError(Exception error) { return error instanceof OracleDatabase.OracleException && ((OracleDatabase.OracleException) error).getCode() == OracleDatabase.OracleException.Code.PERMISSION_DENIED; }

  private void finishSend(String original, Exception error) {
    if (closed) return; sending = false;
    if (error == null) {
      if (original.equals(draft)) {
        draft = "";
        if (composer != null) composer.setText("");
        replyingTo = null; if (replyBar != null) replyBar.setVisibility(View.GONE); // цитата — одноразовая
      }
      showStatus("");
    } else {
      if (RiderPenalties.handleError(activity, error.getMessage())) { updateSendButton(); return; }
      Log.w("RiderChatRoomChat", "Room message write failed", error);
      String message = isPermissionError(error)
          ? RiderLanguage.t("Mesaj g\u00f6nderilemedi. Oda sohbeti iznini kontrol et.")
          : RiderLanguage.t("Mesaj g\u00f6nderilemedi. Tekrar dene.");
      // Диалог уже закрыт — ошибку показываем тостом.
      if (status != null) showStatus(message); else Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
    updateSendButton();
  }

  private void showStatus(String message) { if (status == null) return; status.setText(message); status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE); }

  private void render() {
    if (dialog == null) return; composer.setEnabled(canRead); updateSendButton();
    // Авто-прокрутка только если читатель у хвоста; пришедшее сверху не смещает чтение.
    boolean stickToBottom = firstRender || ((RiderChatScroll) scroll).nearEnd();
    int restoreY = scroll.getScrollY(); history.removeAllViews();
    if (!canRead || latest == null || latest.isEmpty()) {
      String empty = readError != null ? readError : RiderLanguage.t(canRead && latest != null ? "Hen\u00fcz mesaj yok." : "Mesajlar y\u00fckleniyor\u2026");
      TextView line = label(empty, 15, theme.muted); line.setGravity(Gravity.CENTER); line.setPadding(dp(12), dp(24), dp(12), dp(24));
      history.addView(line, new LinearLayout.LayoutParams(-1, -2));
      if (readError != null) {
        Button retry = new Button(activity); retry.setText(RiderLanguage.t("Tekrar dene"));
        RiderStyle.button(retry, theme.accent, theme.onAccent); retry.setOnClickListener(ignored -> listenForMessages());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-2, -2); retryParams.gravity = Gravity.CENTER_HORIZONTAL;
        history.addView(retry, retryParams);
      }
      return;
    }
    firstRender = false; history.setGravity(Gravity.BOTTOM);
    // Ищем пузырь упомянутого сообщения, чтобы прокрутить к нему.
    View[] jumpTarget = {null};
    for (int index = latest.size() - 1; index >= 0; index--) { OracleDatabase.DocumentSnapshot message = latest.get(index); addBubble(message);
      if (message.getId().equals(mentionJump) && history.getChildCount() > 0) jumpTarget[0] = history.getChildAt(history.getChildCount() - 1); }
    View jump = jumpTarget[0];
    if (mentionJump != null && jump == null) { // среди загруженных нет — показываем сообщение с сервера отдельно
      String gone = mentionJump; mentionJump = null;
      messages.document(gone).get(OracleDatabase.Source.SERVER).addOnSuccessListener(mentioned -> {
        if (dialog != null && mentioned.exists()) RiderStyle.show(RiderStyle.dialog(activity).setTitle(RiderLanguage.t("Bahsedilen mesaj"))
            .setMessage(mentioned.getString("text"))
            .setPositiveButton(RiderLanguage.t("Tamam"), null).create());
      });
    }
    ScrollView targetScroll = scroll; // прокрутка только для того же диалога
    targetScroll.post(() -> { if (scroll != targetScroll) return;
      if (jump != null) { mentionJump = null; targetScroll.scrollTo(0, Math.max(0, jump.getTop() - dp(20)));
        jump.setAlpha(0.5f); jump.animate().alpha(1f).setDuration(350).start(); return; }
      int maxY = targetScroll.getChildAt(0).getHeight() - targetScroll.getHeight();
      targetScroll.scrollTo(0, stickToBottom ? Math.max(0, maxY) : restoreY); });
  }

  private void addBubble(OracleDatabase.DocumentSnapshot message) {
    String text = message.getString("text"); if (text == null) return;
    boolean mine = uid.equals(message.getString("senderUid")); int side = mine ? Gravity.END : Gravity.START;
    // Baloncuk genişliği: ekranın %72'si, en fazla 420dp.
    int bubbleMaxWidth = Math.min(dp(420), Math.round(activity.getResources().getDisplayMetrics().widthPixels * .72f));
    LinearLayout line = new LinearLayout(activity); line.setOrientation(LinearLayout.VERTICAL); line.setGravity(side);
    String sender = message.getString("senderName"); Date created = message.getDate("createdAt", OracleDatabase.DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);
    String meta = sender == null ? "Kurye" : sender;
    if (created != null) meta += (meta.isEmpty() ? "" : " · ") + timeFormat.format(created);
    if (message.getMetadata().hasPendingWrites()) meta += (meta.isEmpty() ? "" : " · ") + RiderLanguage.t("G\u00f6nderiliyor");
    if (!meta.isEmpty()) { TextView info = label(meta, 12, theme.muted); info.setMaxWidth(bubbleMaxWidth); info.setPadding(dp(6), 0, dp(6), dp(4)); line.addView(info);
      if (activity instanceof MainActivity) RiderProAccess.chatLabel((MainActivity) activity, message.getString("senderUid"), info); }
    // Highlight mentions
    TextView bubble = label(text, 16, mine ? theme.onAccent : theme.ink);
    RiderMentions.highlight(bubble, text, message.get("mentions"), mine ? theme.onAccent : theme.accent);
    bubble.setMaxWidth(bubbleMaxWidth); bubble.setTextIsSelectable(true);
    GradientDrawable background = rounded(mine ? theme.accent : theme.control, 18);
    float outer = dp(18), inner = dp(5); background.setCornerRadii(new float[]{outer, outer, outer, outer, mine ? inner : outer, mine ? inner : outer, mine ? outer : inner, mine ? outer : inner});
    bubble.setBackground(background); bubble.setPadding(dp(13), dp(8), dp(13), dp(8)); line.addView(bubble);
    // Başkalarının mesajlarına çeviri bağlanır.
    if (!mine) RiderTranslate.bind(activity, line, bubble, text, message.getString("senderLanguage"),
        message.getReference().getPath(),
        messages.getParent() == null ? "room" : messages.getParent().getPath(), theme.muted);
    if (activity instanceof MainActivity) { MainActivity mainActivity = (MainActivity) activity; bubble.setOnLongClickListener(ignored -> { mainActivity.showRoomMessageActions(message); return true; }); }
    // Свайп вправо цитирует: горизонталь должна преобладать над вертикалью.
    // Без сдвига событие не съедается и остаётся long-press/клику.
    final float[] down = new float[2]; final boolean[] swiping = {false}; final boolean[] fired = {false};
    final TextView[] replyHint = {null};
    final int quoteThreshold = dp(64), quoteMax = dp(82);
    bubble.setOnTouchListener((view, motion) -> {
      switch (motion.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: down[0] = motion.getRawX(); down[1] = motion.getRawY(); swiping[0] = false; fired[0] = false; return false;
        case MotionEvent.ACTION_MOVE: {
          float dx = motion.getRawX() - down[0], dy = motion.getRawY() - down[1];
          if (!swiping[0] && dx > dp(12) && dx > Math.abs(dy) * 1.5f) {
            swiping[0] = true; view.cancelLongPress(); view.setPressed(false);
            if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(true);
            if (replyHint[0] == null && activity.getWindow() != null) {
              View decor = activity.getWindow().getDecorView();
              if (decor instanceof ViewGroup) {
                // Подсказка — pill В ОКНЕ, не в пузыре: сдвиг view её бы потащил.
                TextView hint = label(RiderLanguage.t("\u21a9 Yan\u0131tla"), 12, theme.accent);
                hint.setPadding(dp(10), dp(5), dp(10), dp(5));
                hint.setBackground(RiderStyle.rounded(activity, theme.accentSoft, 14));
                hint.setAlpha(0f);
                int[] at = new int[2]; view.getLocationInWindow(at);
                FrameLayout.LayoutParams pos = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
                pos.topMargin = Math.max(dp(60), at[1] + Math.max(0, (view.getHeight() - dp(28)) / 2));
                pos.rightMargin = dp(16);
                ((ViewGroup) decor).addView(hint, pos); replyHint[0] = hint;
              }
            }
          }
          if (!swiping[0]) break;
          float shift = Math.max(0f, Math.min(quoteMax, dx * 0.72f));
          view.setTranslationX(shift);
          float progress = Math.min(1f, shift / quoteThreshold);
          if (replyHint[0] != null) { replyHint[0].setAlpha(progress); replyHint[0].setScaleX(0.85f + 0.15f * progress); replyHint[0].setScaleY(0.85f + 0.15f * progress); }
          if (shift >= quoteThreshold && !fired[0]) { fired[0] = true; view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); }
          else if (shift < quoteThreshold * 0.8f) fired[0] = false; // гистерезис: дрожь на пороге не дёргает хаптик
          return true;
        }
        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: {
          boolean armed = motion.getActionMasked() == MotionEvent.ACTION_UP && fired[0];
          if (swiping[0]) {
            view.animate().translationX(0).setDuration(180).withLayer().start();
            if (replyHint[0] != null) { TextView dying = replyHint[0]; replyHint[0] = null;
              dying.animate().alpha(0f).setDuration(140).withEndAction(() -> {
                ViewParent parent = dying.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(dying);
              }).start(); }
            swiping[0] = false; fired[0] = false;
            if (armed) {
              replyingTo = message;
              if (replyBar != null) {
                String qt = text.length() > 65 ? text.substring(0, 65) + "…" : text;
                // ✕ — нажатие на плашку сбрасывает цитату.
                replyBar.setText("↩ " + qt.replace('\n', ' ') + "    ✕"); replyBar.setVisibility(View.VISIBLE);
              }
              // Фокус в поле и клавиатура для ответа.
              if (composer != null) { composer.requestFocus(); composer.post(() -> {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(composer, InputMethodManager.SHOW_IMPLICIT); }); }
            }
            return true;
          }
          return false; // без движения жест принадлежит long-press/клику
        }
      }
      return false;
    });
    LinearLayout.LayoutParams lr = new LinearLayout.LayoutParams(-2, -2); lr.gravity = side; lr.bottomMargin = dp(10); history.addView(line, lr);
  }

  private void updateSendButton() { if (sendButton == null) return; boolean enabled = canRead && !sending && !draft.trim().isEmpty(); sendButton.setEnabled(enabled); sendButton.setTextColor(enabled ? theme.onAccent : theme.muted); GradientDrawable button = new GradientDrawable(); button.setShape(GradientDrawable.OVAL); button.setColor(enabled ? theme.accent : theme.control); sendButton.setBackground(new InsetDrawable(button, dp(6))); }
  private void updateBadge() { String count = unread >= 100 ? "99+" : String.valueOf(unread); chatButton.setText(unread == 0 ? "Sohbet" : "Sohbet · " + count); }
  private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
  void close() { closed = true; stopListening(); if (dialog != null) dialog.dismiss(); }
}
