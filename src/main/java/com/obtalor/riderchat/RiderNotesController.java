/*
 * Drives the Rider Notes pages inside the MainActivity host: a list of written notes and a list of
 * voice notes. Written notes appear from a per-account cache in SharedPreferences, are replaced by
 * the account backup once it loads, and can change only after that load; every change is written
 * to both places. Voice notes are WAV files in a per-account folder. A call or voice room is
 * recorded through RiderLiveNote; otherwise an AudioRecord writer thread records. Only one
 * recording and one playback run at a time, each with a redraw callback. Menu choices return
 * through RiderNoteChoice into noteChoice, and closeSession bumps a counter so late backup results
 * are dropped.
 */
package com.obtalor.riderchat;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rider Notes. Written notes are kept on this phone and backed up privately to the account
 * (riderNotes/{uid}); voice notes stay on this phone as WAV files under files/rider-notes/{uid}.
 * In a voice room or private call a voice note taps the call microphone, so its filters and voice
 * effect apply; otherwise it records the microphone directly.
 */
final class RiderNotesController {
    /**
     * Request code for the microphone permission; onPermissions handles only results carrying it.
     */
    private static final int MICROPHONE_PERMISSION = 7311;
    /**
     * At 16-bit mono this is 88,200 bytes per second of audio, the figure used for durations and
     * limits below.
     */
    private static final int RATE = 44_100;
    /**
     * One key per account uid, each holding a JSON array of {id, text}.
     */
    private static final String PREFS = "rider_notes";
    private final MainActivity host;
    /** Written notes of notesOwner, newest first; synced once the account backup has been read. */
    private List<Note> notes;
    /**
     * Uid whose notes are held in memory; null when none are loaded.
     */
    private String notesOwner;
    /**
     * Becomes true once the backup has been read or uploaded. Edits, deletes and new notes are
     * refused until then.
     */
    private boolean synced;
    /**
     * Incremented by closeSession. load() captures it, and any result that arrives after a change
     * is ignored.
     */
    private int session;
    /**
     * Screen version of the voice notes page, or -1 when that page is not open.
     */
    private int voiceScreen = -1;
    /**
     * File currently being recorded, or null. It is hidden from the list until the recording ends.
     */
    private File recording;
    /**
     * Set only when a recording runs on call input; otherwise the microphone fields are in use.
     */
    private RiderLiveNote liveNote;
    /**
     * The writer thread keeps reading only while this still equals its own AudioRecord, so setting
     * it to null ends that thread's loop.
     */
    private volatile AudioRecord microphone;
    /**
     * Joined in finishVoiceNote so the WAV header is written before the file size is checked.
     */
    private Thread microphoneWriter;
    /**
     * Redraw to run when the recording ends.
     */
    private Runnable recordingChanged;
    /**
     * Retries startRecording once the microphone permission is granted.
     */
    private Runnable pendingRecording;
    /**
     * Player, file and redraw callback are set together in play() and cleared together in
     * stopVoiceNotePlayback().
     */
    private MediaPlayer player;
    private File playing;
    private Runnable playingChanged;

    /**
     * id is the creation time in milliseconds; it also supplies the date shown on the card.
     */
    private static final class Note {
        final long id;
        String text;

        Note(long id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    RiderNotesController(MainActivity host) {
        this.host = host;
    }

    // ---- Written notes ----

    void open() {
        String uid = host.myUid();
        // Without a signed-in account no page is built.
        if (uid == null) return;
        RiderStyle.Theme t = host.currentTheme();
        LinearLayout root = host.fullScreen(16);
        // Every draw checks this version, so callbacks that arrive after leaving the page do not
        // touch detached views.
        int version = host.currentScreenVersion();
        root.addView(host.pageHeader("Rider Notlar", RiderPanels.iconButton(host, 21, "Sesli notlar",
                t.accentSoft, t.accent, this::openVoiceNotes)));
        root.addView(host.polishedText(RiderLanguage.t("Notların gizliliği"), 13, t.ink, true));
        root.addView(host.polishedText(RiderLanguage.t("Yazılı notların hesabına özel yedeklenir. Sesli notlar cihazda saklanır."),
                12, t.muted, false));
        EditText entry = new EditText(host);
        entry.setHint(RiderLanguage.t("Bir şey yaz…"));
        entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        entry.setMaxLines(5);
        RiderStyle.field(entry);
        LinearLayout.LayoutParams entryParams = new LinearLayout.LayoutParams(-1, -2);
        entryParams.topMargin = host.dp(10);
        root.addView(entry, entryParams);
        LinearLayout list = host.column(0, 6);
        // The one-element array lets the lambda refer to itself: it is passed to menu choices so
        // edits and deletes can redraw the list.
        Runnable[] draw = new Runnable[1];
        draw[0] = () -> {
            if (!host.onScreen(version)) return;
            list.removeAllViews();
            if (notes == null || notes.isEmpty()) {
                // A null list means the backup is still loading; an empty list means the account
                // has no notes.
                list.addView(host.polishedText(RiderLanguage.t(notes == null ? "Yükleniyor…" : "Henüz not yok"), 14, t.muted, false));
                return;
            }
            for (int i = 0; i < notes.size(); i++) {
                Note note = notes.get(i);
                LinearLayout card = host.column(12, 9);
                card.setBackground(RiderStyle.outlined(host, t.surface, 16));
                card.addView(host.polishedText(note.text, 15, t.ink, false));
                card.addView(host.polishedText(when(note.id), 11, t.muted, false));
                // The drawn position is captured so noteChoice can check it still holds this
                // note's id.
                int index = i;
                card.setOnClickListener(v -> host.showThemedChoices(RiderLanguage.t("Seçenekler"),
                        new String[]{"Notu Düzenle", "Kopyala", "Sil"}, new int[]{14, 51, 15}, 2, true,
                        new RiderNoteChoice(this, uid, note.id, note.text, index, draw[0], false)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = host.dp(8);
                list.addView(card, params);
            }
        };
        host.placeButton(root, host.polishedButton("Kaydet", t.accent, t.accent, t.onAccent, () -> {
            String text = entry.getText().toString().trim();
            if (text.isEmpty()) { host.message("Boş not kaydedilemez."); return; }
            // A note added before the backup arrives would be overwritten when the loaded list
            // replaces the cached one, so saving is refused until then.
            if (!synced || !uid.equals(notesOwner)) { host.message("Yazılı notlar yüklenmeden değişiklik yapılamaz."); return; }
            // Inserted at index 0 to keep the list newest first; the current time becomes both its
            // id and its date.
            notes.add(0, new Note(System.currentTimeMillis(), text));
            save(uid);
            entry.setText("");
            draw[0].run();
        }), 8);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The immediate draw shows the cached copy or the loading text; load() redraws once the
        // backup answers.
        load(uid, draw[0]);
        draw[0].run();
    }

    /** Shows this phone's copy at once, then replaces it with the account backup. */
    private void load(String uid, Runnable draw) {
        // Switching accounts drops the previous account's list. parse returns null when nothing is
        // cached, which keeps the loading text on screen.
        if (!uid.equals(notesOwner)) {
            notesOwner = uid;
            synced = false;
            notes = parse(host.getSharedPreferences(PREFS, 0).getString(uid, null));
        }
        // Once synced for this account, the backup is not read again.
        if (synced) return;
        int started = session;
        host.database().collection("riderNotes").document(uid).get().addOnSuccessListener(backup -> {
            // Ignores a result that arrives after sign-out or an account switch.
            if (started != session || !uid.equals(notesOwner)) return;
            List<Note> loaded = new ArrayList<>();
            Object items = backup.get("items");
            // Only map entries with a numeric id and a string text are kept; any other entry is
            // skipped.
            if (items instanceof List) for (Object item : (List<?>) items) {
                if (!(item instanceof Map)) continue;
                Object id = ((Map<?, ?>) item).get("id"), text = ((Map<?, ?>) item).get("text");
                if (id instanceof Number && text instanceof String) loaded.add(new Note(((Number) id).longValue(), (String) text));
            }
            // A phone that has notes but no backup yet uploads its copy instead of dropping it.
            boolean upload = !backup.exists() && notes != null && !notes.isEmpty();
            if (!upload) notes = loaded;
            synced = true;
            // Without an upload, the cache is rewritten to match the backup.
            if (upload) save(uid); else keepLocal(uid);
            draw.run();
        }).addOnFailureListener(e -> {
            if (started != session || !uid.equals(notesOwner)) return;
            // On failure the cached copy stays, or an empty list if there was none. synced stays
            // false, so edits remain blocked.
            if (notes == null) notes = new ArrayList<>();
            host.message(host.errorText(e));
            draw.run();
        });
    }

    /**
     * Returns null when nothing is stored. If the JSON is malformed, the notes parsed before the
     * error are kept.
     */
    private static List<Note> parse(String stored) {
        if (stored == null) return null;
        List<Note> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                result.add(new Note(item.getLong("id"), item.getString("text")));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private void keepLocal(String uid) {
        JSONArray array = new JSONArray();
        try {
            for (Note note : notes) array.put(new JSONObject().put("id", note.id).put("text", note.text));
        } catch (Exception ignored) {
        }
        // apply() writes in the background, so the cache write is not confirmed here.
        host.getSharedPreferences(PREFS, 0).edit().putString(uid, array.toString()).apply();
    }

    /**
     * Saves the cache first, then replaces the whole backup document with the full list. A failed
     * upload is only reported, and the local copy keeps the change.
     */
    private void save(String uid) {
        keepLocal(uid);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Note note : notes) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", note.id);
            item.put("text", note.text);
            items.add(item);
        }
        Map<String, Object> backup = new HashMap<>();
        backup.put("items", items);
        backup.put("updatedAt", OracleDatabase.FieldValue.serverTimestamp());
        host.database().collection("riderNotes").document(uid).set(backup)
                .addOnFailureListener(e -> host.message(host.errorText(e)));
    }

    private void edit(String uid, Note note, Runnable redraw) {
        RiderStyle.Theme t = host.currentTheme();
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Notu Düzenle", dialog::dismiss);
        EditText text = new EditText(host);
        text.setText(note.text);
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        RiderStyle.field(text);
        panel.addView(text, new LinearLayout.LayoutParams(-1, -2));
        host.placeButton(panel, host.polishedButton("Kaydet", t.accent, t.accent, t.onAccent, () -> {
            String value = text.getText().toString().trim();
            if (value.isEmpty()) { host.message("Boş not kaydedilemez."); return; }
            // Quietly does nothing if the account changed while the dialog was open.
            if (!uid.equals(host.myUid()) || !uid.equals(notesOwner)) return;
            // note is the same object that sits in the list, so changing its text updates the list
            // in place.
            note.text = value;
            save(uid);
            dialog.dismiss();
            redraw.run();
        }), 10);
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * A choice from a note's menu. Written notes: 0 edit, 1 copy, 2 delete; voice notes (text is
     * the file name): 0 play, 1 delete. index is where the note was drawn, and must still hold id.
     */
    static void noteChoice(RiderNotesController notes, String owner, long id,
            String text, int index, Runnable redraw, boolean voice, int choice) {
        MainActivity host = notes.host;
        // Ignores a choice from a menu opened under another account.
        if (!owner.equals(host.myUid())) return;
        if (voice) {
            // For voice notes, text is a file name inside this account's folder.
            File file = new File(notes.folder(owner), text);
            if (choice == 0) notes.play(file, redraw);
            else {
                // Stops playback before deleting the file being played.
                if (file.equals(notes.playing)) notes.stopVoiceNotePlayback();
                if (!file.delete()) host.message("Kayıt dosyası bulunamadı veya boş.");
                redraw.run();
            }
            return;
        }
        // Copying is allowed before the backup loads, because nothing changes.
        if (choice == 1) { host.copyChatText(text); return; }
        if (!notes.synced || !owner.equals(notes.notesOwner)) {
            host.message("Yazılı notlar yüklenmeden değişiklik yapılamaz.");
            return;
        }
        // Guards against a list that changed since drawing. If a note was inserted at 0 after the
        // menu opened, index 1 now holds a different id and the choice is ignored.
        if (index >= notes.notes.size() || notes.notes.get(index).id != id) return;
        if (choice == 0) { notes.edit(owner, notes.notes.get(index), redraw); return; }
        notes.notes.remove(index);
        notes.save(owner);
        redraw.run();
    }

    private static String when(long millis) {
        // Formats with the device locale's formatter at local time.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    // ---- Voice notes ----

    private File folder(String uid) {
        // Each account has its own folder, so one account never lists another's recordings.
        return new File(host.getFilesDir(), "rider-notes/" + uid);
    }

    boolean isVoiceNotesVisible() {
        // True only while the voice notes page recorded in voiceScreen is the current screen.
        return voiceScreen >= 0 && host.onScreen(voiceScreen);
    }

    private void openVoiceNotes() {
        String uid = host.myUid();
        if (uid == null) return;
        RiderStyle.Theme t = host.currentTheme();
        LinearLayout root = host.fullScreen(16);
        int version = host.currentScreenVersion();
        // Remembered so isVoiceNotesVisible can tell whether a permission result should still
        // start recording.
        voiceScreen = version;
        root.addView(host.pageHeader("Sesli Notlar", RiderPanels.iconButton(host, 26, "Yazılı Notlara Dön",
                t.accentSoft, t.accent, this::open)));
        root.addView(host.polishedText(RiderLanguage.t("Sesli notlar bu telefonda saklanır. Süper Admin ses efekti seçiliyse kayıt sırasında uygulanır."),
                12, t.muted, false));
        LinearLayout controls = new LinearLayout(host);
        // The real click handler is attached further down, once draw exists.
        Button record = host.polishedButton("Kayda Başla", t.accent, t.accent, t.onAccent, () -> {});
        Button cancel = host.polishedButton("Kaydı İptal Et", t.dangerSoft, t.dangerSoft, t.danger, () -> finishVoiceNote(false));
        controls.addView(record, new LinearLayout.LayoutParams(0, host.dp(48), 1));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, host.dp(48), 1);
        cancelParams.setMarginStart(host.dp(8));
        controls.addView(cancel, cancelParams);
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(-1, -2);
        controlParams.topMargin = host.dp(10);
        root.addView(controls, controlParams);
        LinearLayout list = host.column(0, 6);
        ScrollView scroll = new ScrollView(host);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Runnable[] draw = new Runnable[1];
        draw[0] = () -> {
            if (!host.onScreen(version)) return;
            record.setText(RiderLanguage.t(recording == null ? "Kayda Başla" : "Bitir"));
            cancel.setVisibility(recording == null ? View.GONE : View.VISIBLE);
            list.removeAllViews();
            File[] files = folder(uid).listFiles((dir, name) -> name.endsWith(".wav"));
            // Names are start times in milliseconds, so sorting names in reverse puts the newest
            // first.
            if (files != null) Arrays.sort(files, (a, b) -> b.getName().compareTo(a.getName()));
            // A folder whose only file is the recording in progress counts as empty.
            if (files == null || files.length == 0 || files.length == 1 && files[0].equals(recording)) {
                list.addView(host.polishedText(RiderLanguage.t("Henüz sesli not yok."), 14, t.muted, false));
                return;
            }
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.equals(recording)) continue;
                long id = Long.parseLong(file.getName().replace(".wav", ""));
                // Subtracts the 44-byte header and divides by 88,200 bytes per second: 1,764,044
                // bytes gives 20 s, shown as 0:20.
                long seconds = Math.max(0, file.length() - 44) / (RATE * 2L);
                TextView row = host.polishedText((file.equals(playing) ? "■  " : "▶  ") + when(id)
                        + String.format(Locale.ROOT, "  ·  %d:%02d", seconds / 60, seconds % 60), 15, t.ink, true);
                row.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
                row.setBackground(RiderStyle.outlined(host, t.surface, 16));
                // A tap toggles playback of this file.
                row.setOnClickListener(v -> play(file, draw[0]));
                int index = i;
                row.setOnLongClickListener(v -> {
                    host.showThemedChoices(RiderLanguage.t("Seçenekler"), new String[]{"Dinle", "Sil"}, new int[]{18, 15}, 1, true,
                            new RiderNoteChoice(this, uid, id, file.getName(), index, draw[0], true));
                    return true;
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = host.dp(8);
                list.addView(row, params);
            }
        };
        record.setOnClickListener(v -> {
            // The same button starts a recording or, while one runs, finishes and keeps it.
            if (recording != null) finishVoiceNote(true); else startRecording(uid, draw[0]);
        });
        draw[0].run();
    }

    /**
     * Starts a voice note: on the call microphone while a call or voice room runs, otherwise on the
     * microphone itself, which needs the permission first.
     */
    private void startRecording(String uid, Runnable changed) {
        // Only one recording at a time.
        if (recording != null) return;
        stopVoiceNotePlayback();
        File folder = folder(uid);
        if (!folder.isDirectory() && !folder.mkdirs()) { host.message("Klasör oluşturulamadı"); return; }
        // The start time becomes the file name, which later supplies the id, the date and the sort
        // order.
        File file = new File(folder, System.currentTimeMillis() + ".wav");
        boolean privateCall = PrivateCallService.activeCallId() != null;
        // During a call or voice room the note records the call's processed input instead of
        // opening the microphone again.
        if (privateCall || host.voiceState.voiceRoomId != null) {
            RiderIntelligentCapture capture = RiderIntelligentCapture.liveInput(privateCall);
            MicrophoneNoiseFilter filter = MicrophoneNoiseFilter.liveInput(privateCall);
            // Tries the intelligent capture first, then the noise filter; each one counts only if
            // its note starts.
            RiderLiveNote note = capture == null ? null : new RiderLiveNote(file, capture);
            if (note != null && !note.start()) note = null;
            if (note == null && filter != null) {
                note = new RiderLiveNote(file, filter);
                if (!note.start()) note = null;
            }
            if (note == null) { host.message("Sesli not için görüşme mikrofonunu aç."); return; }
            liveNote = note;
        } else if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The start is retried from onPermissions if the user grants access.
            pendingRecording = () -> startRecording(uid, changed);
            host.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_PERMISSION);
            return;
        } else if (!recordMicrophone(file)) return;
        // Every successful path ends here, marking the recording and redrawing.
        recording = file;
        recordingChanged = changed;
        changed.run();
    }

    /** Records the microphone as 16-bit mono PCM into a WAV file on a writer thread. */
    private boolean recordMicrophone(File file) {
        int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (size <= 0) { host.message("Ses kayıt tamponu oluşturulamadı"); return false; }
        AudioRecord created = null;
        try {
            created = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size * 2);
            created.startRecording();
        } catch (RuntimeException e) {
            if (created != null) created.release();
            host.message("Ses kaydı başlatılamadı. Mikrofonun başka bir uygulamada kullanılmadığını kontrol et.");
            return false;
        }
        AudioRecord input = created;
        // startRecording can return without an error yet leave the device not recording, so the
        // state is checked here.
        if (input.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            input.release();
            host.message("Mikrofon kayıt durumuna geçemedi");
            return false;
        }
        microphone = input;
        microphoneWriter = new Thread(() -> {
            byte[] buffer = new byte[size];
            long audio = 0;
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(0);
                // Reserves 44 zero bytes for the WAV header, which is written once the length is
                // known.
                out.write(new byte[44]);
                // One hour at most, as for notes taken from a call.
                while (microphone == input && audio < RATE * 2L * 3600) {
                    int read = input.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        // Reports the read error only if the recording was not already finished by
                        // the user.
                        if (microphone == input) host.runOnUiThread(() -> host.message(RiderLanguage.t("Mikrofon okunamadı: ") + read));
                        break;
                    }
                    out.write(buffer, 0, read);
                    audio += read;
                }
                // With no audio the file stays a 44-byte placeholder, which finishVoiceNote treats
                // as not written.
                if (audio > 0) RiderLiveNote.writeHeader(out, audio, RATE, 1);
            } catch (IOException e) {
                // A write error deletes the partial file.
                file.delete();
            }
        }, "RiderChat-Note");
        microphoneWriter.start();
        return true;
    }

    /** Ends the voice note being recorded; keep false discards it, as does one too short to hear. */
    void finishVoiceNote(boolean keep) {
        File file = recording;
        if (file == null) return;
        // Cleared first so a second call returns at once.
        recording = null;
        boolean written;
        if (liveNote != null) {
            written = liveNote.finish();
            liveNote = null;
        } else {
            AudioRecord input = microphone;
            // Clearing the field ends the writer's loop, and stop() ends any pending read; the
            // join waits up to one second for the header.
            microphone = null;
            try {
                input.stop();
                microphoneWriter.join(1_000);
            } catch (IllegalStateException | InterruptedException ignored) {
            }
            input.release();
            written = file.length() > 44;
        }
        // Deletes notes under half a second: 44 + RATE bytes is 44,100 bytes of audio at 88,200
        // per second, so a 30,044-byte file is removed.
        if (!keep || !written || file.length() < 44 + RATE) {
            file.delete();
            // The message depends on whether any audio reached the file at all.
            if (keep) host.message(written ? "Ses kaydı kaydedilemedi. Birkaç saniye konuşup tekrar dene."
                    : "Mikrofondan ses alınamadı. Kaydı tekrar başlat.");
        }
        // The callback is taken and cleared before running, so it runs once.
        Runnable changed = recordingChanged;
        recordingChanged = null;
        if (changed != null) changed.run();
    }

    private void play(File file, Runnable changed) {
        // Playback is blocked while a recording runs.
        if (recording != null) { host.message("Yeni kaydı bitirdikten sonra sesli notu dinleyebilirsin."); return; }
        boolean same = file.equals(playing);
        stopVoiceNotePlayback();
        // Tapping the file that is playing only stops it.
        if (same) return;
        // A missing file, or one holding only the header, cannot be played.
        if (!file.isFile() || file.length() <= 44) { host.message("Kayıt dosyası bulunamadı veya boş."); return; }
        MediaPlayer media = new MediaPlayer();
        try {
            media.setDataSource(file.getAbsolutePath());
            // When playback completes, the fields are cleared and the list redraws.
            media.setOnCompletionListener(done -> stopVoiceNotePlayback());
            media.prepare();
            media.start();
        } catch (IOException | RuntimeException e) {
            // The player is released on any setup failure, so no half-prepared player is left.
            media.release();
            host.message("Ses kaydı oynatılamadı.");
            return;
        }
        player = media;
        playing = file;
        playingChanged = changed;
        changed.run();
    }

    void stopVoiceNotePlayback() {
        MediaPlayer media = player;
        Runnable changed = playingChanged;
        // Fields are cleared before the release and the callback, so the redraw already shows
        // nothing playing.
        player = null;
        playing = null;
        playingChanged = null;
        if (media != null) media.release();
        if (changed != null) changed.run();
    }

    /** Leaving the voice notes page keeps a running recording and stops playback. */
    void leave() {
        // The running recording is kept; with none, this does nothing.
        finishVoiceNote(true);
        stopVoiceNotePlayback();
        pendingRecording = null;
        voiceScreen = -1;
    }

    /** Sign-out or account change: nothing of this account's notes stays in memory. */
    void closeSession() {
        leave();
        // Makes any load still in flight discard its result.
        session++;
        notes = null;
        notesOwner = null;
        synced = false;
    }

    boolean onPermissions(int requestCode, int[] grantResults) {
        // Returns false so the host can pass other request codes elsewhere.
        if (requestCode != MICROPHONE_PERMISSION) return false;
        Runnable start = pendingRecording;
        pendingRecording = null;
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            host.message("Ses kaydetmek için mikrofon izni gerekiyor.");
        } else if (start != null && isVoiceNotesVisible()) start.run();
        return true;
    }

    /** Deletes this phone's written and voice notes of an account; false if any file stayed. */
    boolean eraseLocalNotes(String ownerUid) {
        // Memory is cleared only when this account's notes are loaded; any running recording is
        // discarded, not kept.
        if (ownerUid.equals(notesOwner)) {
            finishVoiceNote(false);
            stopVoiceNotePlayback();
            notes = null;
            notesOwner = null;
            synced = false;
        }
        // commit() writes synchronously, so its result counts toward the return value.
        boolean cleared = host.getSharedPreferences(PREFS, 0).edit().remove(ownerUid).commit();
        File folder = folder(ownerUid);
        File[] files = folder.listFiles();
        // Every file is tried, and a single failed delete leaves cleared false.
        if (files != null) for (File file : files) cleared &= file.delete();
        // The folder itself must be gone too, or the result is false.
        return cleared && (!folder.exists() || folder.delete());
    }
}
