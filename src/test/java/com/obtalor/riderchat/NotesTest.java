/*
 * Robolectric tests that drive MainActivity through the shared RiderTestSupport helpers to check
 * Rider Notes. Written notes are checked against the riderNotes document of the signed-in user,
 * read from the server. Voice notes are checked as WAV files under the app's files directory. Live
 * notes come from a joined room's LiveKit microphone track. Each test signs in its own account,
 * and tearDown leaves any voice chat and closes after every test.
 */
package com.obtalor.riderchat;

import static com.obtalor.riderchat.RiderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;

import io.livekit.android.room.track.LocalAudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

/** Rider Notes: written notes backed up to the account, voice notes on the phone, live notes from a room's microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "tr")
public class NotesTest {
    @After
    public void tearDown() {
        leaveVoice();
        close();
    }

    static void openNotes() {
        tap("Profil");
        until(() -> seen("Rider Notlar"));
        tap("Rider Notlar");
        // Waiting for the loading line to go means the backup has been read; a change made before
        // that is refused, as the written-notes test shows.
        until(() -> seen("Bir şey yaz…") && !seen("Yükleniyor…"));
    }

    /** The texts of the account's backup, newest first. */
    static List<Object> backup(String uid) {
        // Reading with Source.SERVER checks what actually reached the backend, not a local cache;
        // items holds maps with id and text, and only the texts are kept, in stored order.
        List<?> items = (List<?>) complete(OracleDatabase.getInstance().collection("riderNotes").document(uid)
                .get(OracleDatabase.Source.SERVER)).get("items");
        return items.stream().map(item -> ((Map<?, ?>) item).get("text")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void writtenNotesAreRestoredAddedEditedAndDeleted() {
        MainActivity a = signedIn("notes-written@rider.test", "Not Alan", "notalan");
        String me = a.myUid();
        // The backup another phone of the account left.
        seed("riderNotes/" + me, "items", List.of(Map.of("id", 1_700_000_000_000L, "text", "Zincir yağla")));
        // A note saved before the backup has loaded is refused (nothing runs the looper in between).
        tap("Profil");
        until(() -> seen("Rider Notlar"));
        android.view.View row = shown("Rider Notlar");
        while (!row.isClickable()) row = (android.view.View) row.getParent();
        row.performClick();
        fill("Bir şey yaz…", "Erken not");
        shown("Kaydet").performClick();
        assertEquals("Yazılı notlar yüklenmeden değişiklik yapılamaz.", ShadowToast.getTextOfLatestToast());
        until(() -> seen("Zincir yağla"));
        fill("Bir şey yaz…", "Lastik basıncı 2.3");
        tap("Kaydet");
        assertTrue(seen("Lastik basıncı 2.3"));
        // The new note comes before the restored one, since the backup keeps the newest note
        // first.
        until(() -> backup(me).equals(List.of("Lastik basıncı 2.3", "Zincir yağla")));
        tap("Lastik basıncı 2.3");
        tap("Notu Düzenle");
        until(() -> seen("Notu Düzenle"));
        // The edit field is looked for in every window root, because the dialog has its own
        // window; it is matched by its current text.
        for (android.view.View root : roots()) {
            List<android.view.View> fields = new java.util.ArrayList<>();
            search(root, v -> v instanceof android.widget.EditText && "Lastik basıncı 2.3".contentEquals(((android.widget.EditText) v).getText()), fields);
            if (!fields.isEmpty()) { ((android.widget.EditText) fields.get(0)).setText("Lastik basıncı 2.4"); break; }
        }
        tap("Kaydet");
        until(() -> backup(me).equals(List.of("Lastik basıncı 2.4", "Zincir yağla")));
        tap("Zincir yağla");
        tap("Sil");
        until(() -> backup(me).equals(List.of("Lastik basıncı 2.4")) && !seen("Zincir yağla"));
    }

    /** The voice notes kept on this phone for the user. */
    static File[] voiceNotes(MainActivity activity) {
        File[] files = new File(activity.getFilesDir(), "rider-notes/" + activity.myUid()).listFiles();
        return files == null ? new File[0] : files;
    }

    /** A microphone that hears two seconds of sound, then silence that never comes. */
    static ShadowAudioRecord.AudioRecordSource twoSeconds() {
        // Two seconds of 16-bit mono sound at 44,100 Hz is 2 × 44,100 × 2 = 176,400 bytes; the
        // count sits in an array so the anonymous source can lower it.
        int[] left = {2 * 44_100 * 2};
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int count = Math.min(size, left[0]);
                // Once the budget is spent, each read waits 10 ms and returns nothing, so the
                // recorder keeps polling without spinning while the file stops growing.
                if (count == 0) {
                    try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    return 0;
                }
                // A repeating 0–39 byte pattern stands in for sound, so the recorded data is not
                // all zeros.
                for (int i = 0; i < count; i++) buffer[offset + i] = (byte) (i % 40);
                left[0] -= count;
                return count;
            }
        };
    }

    @Test
    public void voiceNoteIsRecordedPlayedAndDeleted() {
        MainActivity a = signedIn("notes-voice@rider.test", "Sesli Notçu", "seslinot");
        openNotes();
        tapDescribed("Sesli notlar");
        until(() -> seen("Henüz sesli not yok."));
        tap("Kayda Başla");
        // The denial is handed in by hand, using the request code of the activity's last
        // permission request.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Ses kaydetmek için mikrofon izni gerekiyor.", ShadowToast.getTextOfLatestToast());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(twoSeconds());
        tap("Kayda Başla");
        // A 44-byte WAV header plus the 176,400 data bytes means all two seconds are on disk
        // before recording is stopped.
        until(() -> voiceNotes(a).length == 1 && voiceNotes(a)[0].length() >= 44 + 2 * 44_100 * 2);
        tap("Bitir");
        File note = voiceNotes(a)[0];
        assertEquals("RIFF", new String(java.util.Arrays.copyOf(readAll(note), 4), java.nio.charset.StandardCharsets.US_ASCII));
        String row = all().stream().filter(text -> text.startsWith("▶  ")).findFirst().orElseThrow();
        assertTrue(row, row.endsWith("·  0:02"));
        // ShadowMediaPlayer only plays sources it has been told about; this registers the note's
        // path with a 2,000 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        tap(row);
        // While the note plays, its row swaps the leading ▶ for ■ and keeps the rest of its text.
        until(() -> seen("■" + row.substring(1)));
        shownWhere(v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().endsWith("·  0:02"), "row").performLongClick();
        // Idling lets the long-click menu appear before Sil is tapped.
        idle();
        tap("Sil");
        until(() -> seen("Henüz sesli not yok.") && voiceNotes(a).length == 0);
    }

    static byte[] readAll(File file) {
        try { return java.nio.file.Files.readAllBytes(file.toPath()); } catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    @Test
    public void liveNoteIsWrittenFromTheRoomMicrophone() {
        MainActivity a = signedIn("notes-live@rider.test", "Canlı Notçu", "canlinot");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        room("Not Odası", "public", 20, 0);
        tap("Odalar");
        fill("Oda ara", "not odası");
        until(() -> seen("Not Odası"));
        tap("Not Odası");
        until(() -> seen("Sohbete Katıl"));
        joinVoice(a);
        // The room microphone has to be on for its captured sound to reach the live note.
        a.voiceState.voiceService.setMicrophoneEnabled(true);
        until(() -> a.voiceState.voiceSession.getMicrophoneEnabled());
        // Back to the room list, the room still heard, and on to the notes.
        a.onBackPressed();
        idle();
        openNotes();
        tapDescribed("Sesli notlar");
        tap("Kayda Başla");
        assertTrue(seen("Bitir"));
        // One second of the room microphone's sound, as LiveKit hands it over in 10 ms buffers.
        for (int i = 0; i < 100; i++) {
            // 480 samples of 16-bit sound take 960 bytes, which is 10 ms at 48 kHz.
            ByteBuffer buffer = ByteBuffer.allocateDirect(960).order(ByteOrder.nativeOrder());
            // A sine repeating every 48 samples is a 1 kHz tone at amplitude 600.
            for (int j = 0; j < 480; j++) buffer.putShort((short) (600 * Math.sin(2 * Math.PI * j / 48.0)));
            // Flipping sets the limit to the written data, so the capture hook reads from the
            // start.
            buffer.flip();
            LocalAudioTrack.captured(buffer, AudioFormat.ENCODING_PCM_16BIT, 1, 48000, 960);
        }
        tap("Bitir");
        assertEquals(1, voiceNotes(a).length);
        byte[] wav = readAll(voiceNotes(a)[0]);
        // A 44-byte header plus 100 buffers × 960 bytes = 96,000 data bytes.
        assertEquals(44 + 96_000, wav.length);
        // WAV header bytes 24–27 hold the sample rate in little-endian order; 48,000 shows the
        // note keeps LiveKit's rate rather than the 44,100 Hz of the phone recorder.
        assertEquals(48000, ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }
}
