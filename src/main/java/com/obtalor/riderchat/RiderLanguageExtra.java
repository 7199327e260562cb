/*
 * Looks up a whole Turkish interface string and returns its English or German counterpart from a
 * table that the static initializer fills once, when the class is first initialized. Each row goes
 * through the private put helper, which stores a two-slot array with English at index 0 and German
 * at index 1. translate later picks one slot from the language code it receives. Matching uses
 * String equality only: there is no trimming, case folding, substring search or formatting, so
 * spaces, punctuation, newlines and every Unicode character in a key take part in the match. The
 * JVM finishes the static block before translate can run, so callers need no setup call.
 */
package com.obtalor.riderchat;

import java.util.HashMap;
import java.util.Map;

/** Hâlâ Türkçe kalan kaynak metin/kısmi ifadeleri İngilizce/Almanca'ya eşler.
 *  Eşleşmeyen kaynaklar değişmeden döner. */
final class RiderLanguageExtra {
    /**
     * Keys are the Turkish source text, and each value is the array that put builds, English first
     * and German second. The static block makes 1028 put calls. A HashMap created with capacity
     * 1024 and the default load factor of 0.75 resizes once it holds more than 768 entries, so the
     * table doubles to 2048 buckets partway through initialization and stays at that size. Only
     * put writes to this map, and put is private and called only from the static block, so the
     * contents do not change after class initialization.
     */
    private static final Map<String, String[]> MAP = new HashMap<>(1024);
    static {
        // A key that begins with a space matches only the fragment with that space; the same
        // sentence without the space is an unrelated key and misses. Both values keep the leading
        // space, so a result placed right after other text stays apart from it. For example,
        // 'Deleted.' followed by the English value gives 'Deleted. Could not clear all local
        // notes.' The same leading-space convention recurs in many suffix keys further down.
        put(" Yerel notların tamamı temizlenemedi.", " Could not clear all local notes.", " Nicht alle lokalen Notizen konnten gelöscht werden.");
        // Only the complete two-sentence fragment is a key; either sentence alone is a miss and
        // comes back in Turkish. The Turkish expects a name in front of ' adlı oda', whereas the
        // English and German values open with ' — '. That way the text in front reads as a subject
        // followed by a separate question rather than as a possessive.
        put(" adlı oda kalıcı olarak silinsin mi? Alt koleksiyonlar otomatik silinmez.", " — permanently delete this room? Subcollections are not deleted automatically.", " — diesen Raum dauerhaft löschen? Unterkollektionen werden nicht automatisch gelöscht.");
        // The key is a suffix with no subject. The German value supplies the auxiliary 'wurde', so
        // that text placed in front of it reads as the subject, while English needs only '
        // unblocked.'. The same shape is used by ' odadan çıkarıldı.' and ' kalıcı olarak
        // silinecek. Geri alınamaz.'.
        put(" engeli kaldırıldı.", " unblocked.", " wurde entsperrt.");
        // The day fragments are separate keys, and exact matching decides which one applies. '
        // gün' gives ' days', ' gün ' with a trailing space gives ' d ', ' gün kaldı' gives ' days
        // left' and ' gün önce' gives ' days ago'. For example, translate(' gün ', 'en') returns '
        // d ', not ' days ', because the trailing space selects a different row.
        put(" gün", " days", " Tage");
        put(" kalıcı olarak silinecek. Geri alınamaz.", " will be permanently deleted. This cannot be undone.", " wird dauerhaft gelöscht. Dies kann nicht rückgängig gemacht werden.");
        // The key carries no number, so this single row serves whatever count is placed before it.
        // Both values are written in the plural form, 'codes' and 'Wiederherstellungscodes'.
        put(" kurtarma kodu kaldı", " recovery codes remaining", " Wiederherstellungscodes übrig");
        put(" odadan çıkarıldı.", " removed from the room.", " wurde aus dem Raum entfernt.");
        // The values render the whole fragment rather than word by word. ' updated.' and '
        // aktualisiert.' replace all of ' olarak güncellendi.', including the word 'olarak', which
        // has no separate counterpart.
        put(" olarak güncellendi.", " updated.", " aktualisiert.");
        // Keys that start with ' · ' keep the middle dot and its spaces in all three columns. ' ·
        // Kullanılmış ' and ' · İptal ' also end with a space, and that trailing space is part of
        // the key: ' · İptal' without it finds nothing and comes back unchanged.
        put(" · Kullanılmış ", " · Used ", " · Verwendet ");
        put(" · Mesaj Gönder", " · Send Message", " · Nachricht senden");
        put(" · Özel Tema", " · Custom Theme", " · Eigenes Design");
        put(" · İptal ", " · Cancel ", " · Abbrechen ");
        // '+ Paylaş' and '+ Seçenek Ekle' begin with the ASCII plus sign. Each value keeps the
        // same symbol, so the leading mark looks identical in every language.
        put("+ Paylaş", "+ Share", "+ Teilen");
        put("+ Seçenek Ekle", "+ Add Option", "+ Option hinzufügen");
        // The key opens with '. ', and so do both values, so the punctuation at the join is
        // reproduced exactly. A source that starts with the capitalised word and no period does
        // not match this row.
        put(". Hesabın oluşturuldu; tekrar giriş yaparak tamamlayabilirsin.", ". Your account was created; sign in again to finish.", ". Dein Konto wurde erstellt; melde dich erneut an, um fortzufahren.");
        // Numbers inside keys are literal text. If a Turkish source string changes, say from 15 to
        // 20 seconds, its key here must change too. Otherwise translate finds no entry and returns
        // the edited Turkish text untouched, with no error, log or fallback.
        put("15 saniyeye kadar ses kaydet. Eklemeden önce dinleyebilirsin.", "Record up to 15 seconds of audio. You can listen before adding.", "Nimm bis zu 15 Sekunden Audio auf. Du kannst es vor dem Hinzufügen anhören.");
        // Only the twenty-person label has a full key; other counts depend on the separate ' kişi
        // ▾' fragment. Both the key and the values have two spaces before the arrow, and a source
        // with a single space is a different string and misses.
        put("20 kişi  ▾", "20 people  ▾", "20 Personen  ▾");
        // Fixed durations are listed one value at a time: '3 gün', '7 gün', '30 gün', '90 gün' and
        // '1 yıl'. Any other number misses; for example, translate('14 gün', 'de') finds nothing
        // and returns '14 gün'.
        put("3 gün", "3 days", "3 Tage");
        put("30 gün", "30 days", "30 Tage");
        // This range is written with an en dash (–). A key must copy the dash that the source text
        // uses, not the one in the translation. 'Mesaj 1-1000 karakter olmalı.' and 'Oda adı 3-40
        // karakter olmalı' are keyed with an ASCII hyphen even though their values use an en dash.
        put("4–20 karakter. Küçük harf, rakam veya alt çizgi.", "4–20 characters. Lowercase letters, numbers, or underscores.", "4–20 Zeichen. Kleinbuchstaben, Ziffern oder Unterstrich.");
        put("6 haneli doğrulama kodu", "6-digit verification code", "6-stelliger Bestätigungscode");
        put("7 gün", "7 days", "7 Tage");
        put("Aktif kullanım tüketimi", "Active usage consumption", "Verbrauch bei aktiver Nutzung");
        put("Alıntılanan mesaj artık görünmüyor.", "The quoted message is no longer visible.", "Die zitierte Nachricht ist nicht mehr sichtbar.");
        put("Alıntılanan mesaj açılamadı.", "Could not open the quoted message.", "Die zitierte Nachricht konnte nicht geöffnet werden.");
        put("Anket Oluştur", "Create Poll", "Umfrage erstellen");
        put("Anket Sonuçları", "Poll Results", "Umfrageergebnisse");
        put("Anket Süresi", "Poll Duration", "Umfragedauer");
        put("Anketi Gönder", "Send Poll", "Umfrage senden");
        // 'Anlık Beğenileri' and 'Anlık Beğenisi: …' are separate keys. The second ends in a
        // single ellipsis character, so it matches only that placeholder form, not a line where a
        // real count has replaced the '…'. The suffix ' Anlık Beğenisi' with a leading space is a
        // third, separate key.
        put("Anlık Beğenileri", "Moment Likes", "Moment-Likes");
        put("Anlık Beğenisi: …", "Moment Likes: …", "Moment-Likes: …");
        put("Anlık arkadaşların için de kaldırılacak.", "The moment will also be removed for your friends.", "Der Moment wird auch für deine Freunde entfernt.");
        put("Anlık ekle", "Add Moment", "Moment hinzufügen");
        put("Anlık paylaş", "Share Moment", "Moment teilen");
        put("Anlık paylaşıldı.", "Moment shared.", "Moment geteilt.");
        put("Anlığı sil", "Delete Moment", "Moment löschen");
        // Long messages are stored as one key. The German value is shorter than the English one
        // and leaves out the mention of the two accounts. Rows are free renderings, not
        // word-for-word copies, so a new row's values need not line up sentence by sentence with
        // the key.
        put("Arama başlatılamadı: Sunucuda bu iki hesaba ait geçerli arkadaşlık kaydı bulunamadı.", "Could not start call: no valid friendship record found for these two accounts on the server.", "Anruf konnte nicht gestartet werden: Kein gültiger Freundschaftseintrag auf dem Server gefunden.");
        // Keys ending in ': ' are labels for a detail that is not part of the stored text. A match
        // needs the label alone, including its trailing space. Passing 'Arama cevaplanamadı:
        // timeout' as one string finds nothing and returns it unchanged, so the label must be
        // translated before anything is appended.
        put("Arama cevaplanamadı: ", "Could not answer call: ", "Anruf konnte nicht angenommen werden: ");
        put("Arama güncellenemedi: ", "Could not update call: ", "Anruf konnte nicht aktualisiert werden: ");
        put("Arama kapatılamadı. Tekrar dene.", "Could not end call. Try again.", "Anruf konnte nicht beendet werden. Erneut versuchen.");
        put("Arama okunamadı", "Could not read call", "Anruf konnte nicht gelesen werden");
        put("Arama çakışması: devam eden aramanı kontrol et ve tekrar dene.", "Call conflict: check your active call and try again.", "Anrufkonflikt: Prüfe deinen laufenden Anruf und versuche es erneut.");
        put("Aramak istediğin arkadaşını seç", "Choose a friend to call", "Wähle einen Freund für den Anruf");
        put("Arka plan servisi başlatılamadı: ", "Could not start background service: ", "Hintergrunddienst konnte nicht gestartet werden: ");
        // These two keys differ only in the case of one letter. String.hashCode and equals are
        // case-sensitive, so each spelling needs its own row. English keeps the difference
        // ('Search Friends' and 'Search friends'), while German gives 'Freunde suchen' for both.
        put("Arkadaş Ara", "Search Friends", "Freunde suchen");
        put("Arkadaş ara", "Search friends", "Freunde suchen");
        put("Arkadaş eklendi.", "Friend added.", "Freund hinzugefügt.");
        put("Arkadaş listesi alınamadı.", "Could not load friends list.", "Freundesliste konnte nicht geladen werden.");
        // This key and the one after the next both end with a space, and their values keep it. A
        // sentence joined directly after either result therefore stays separated from it.
        put("Arkadaş olmayan sohbetlerde mesajlaşma kabul ile açılır. ", "Non-friend chats open once accepted. ", "Chats mit Nicht-Freunden öffnen nach Annahme. ");
        // This key spells the ellipsis as three ASCII periods, as 'Yükleniyor...' does, while
        // 'Arkadaşlar yükleniyor…' uses the single '…' character. The two spellings are different
        // strings and hit different rows, although all their values use '…'.
        put("Arkadaş yükleniyor...", "Loading friends…", "Freunde werden geladen…");
        put("Arkadaşlar yüklenemedi.", "Could not load friends.", "Freunde konnten nicht geladen werden.");
        put("Arkadaşlık durumu okunamadı: ", "Could not read friendship status: ", "Freundschaftsstatus konnte nicht gelesen werden: ");
        put("Arkadaşlık kurmadan ilk mesajını gönderebilirsin. ", "You can send your first message without being friends. ", "Du kannst deine erste Nachricht ohne Freundschaft senden. ");
        put("Arkadaşlık sunucudan doğrulanamadı: ", "Could not verify friendship from server: ", "Freundschaft konnte nicht vom Server bestätigt werden: ");
        put("Arkadaşlık İstekleri", "Friend Requests", "Freundschaftsanfragen");
        put("Arkadaşlıktan çıkarıldı.", "Removed from friends.", "Aus Freunden entfernt.");
        // Single-word keys are matched only as the entire input. translate never replaces text
        // inside a longer string, so 'Arkadaşın geldi' would not be touched by this row.
        put("Arkadaşın", "Your friend", "Dein Freund");
        put("Arkadaşını davet et", "Invite your friend", "Freund einladen");
        // The apostrophe in this key is the typographic ’, while 'Keşfet'ten' and similar keys use
        // the ASCII '. Each key must reproduce whichever mark its source uses; swapping one for
        // the other makes the lookup miss.
        put("Audius’a ulaşılamadı. Tekrar ara.", "Could not reach Audius. Search again.", "Audius nicht erreichbar. Erneut suchen.");
        put("Audius’ta aranıyor…", "Searching Audius…", "Suche auf Audius…");
        put("Authenticator uygulamandaki 6 haneli kodu veya tek kullanımlık kurtarma kodunu gir.", "Enter the 6-digit code from your Authenticator app or a single-use recovery code.", "Gib den 6-stelligen Code aus deiner Authenticator-App oder einen Einmal-Wiederherstellungscode ein.");
        put("Ayarları Kaydet", "Save Settings", "Einstellungen speichern");
        put("Açıklama ve Kurallar", "Description & Rules", "Beschreibung & Regeln");
        put("Açıklama yaz… (isteğe bağlı)", "Write a description… (optional)", "Beschreibung schreiben… (optional)");
        put("Bağlantı açılamadı.", "Could not open link.", "Link konnte nicht geöffnet werden.");
        put("Başarı rozetleri", "Achievement badges", "Erfolgsabzeichen");
        // 'Başlangıç', 'Başlangıç: ' and '\nBaşlangıç: ' are three separate keys. With lang 'de'
        // they return 'Start', 'Start: ', and a newline followed by 'Start: ', because the colon,
        // the trailing space and the leading newline all belong to the key.
        put("Başlangıç", "Start", "Start");
        put("Bekleyen arkadaşlık isteğin yok.", "No pending friend requests.", "Keine ausstehenden Freundschaftsanfragen.");
        put("Beğeni kaydedilemedi", "Could not save like", "Like konnte nicht gespeichert werden");
        put("Beğeni yüklenemedi", "Could not load likes", "Likes konnten nicht geladen werden");
        put("Bildirimleri aç", "Turn on notifications", "Benachrichtigungen aktivieren");
        put("Birden fazla seçime izin ver", "Allow multiple choices", "Mehrfachauswahl erlauben");
        put("Biyografi yazısı kaydedildi; ses yüklenemedi: ", "Bio text saved; audio upload failed: ", "Biografie gespeichert; Audio-Upload fehlgeschlagen: ");
        put("Biyografi yüklenemedi. Pencereyi kapatıp yeniden aç.", "Could not load bio. Close and reopen the window.", "Biografie konnte nicht geladen werden. Fenster schließen und neu öffnen.");
        put("Biyografimi Düzenle", "Edit My Bio", "Meine Biografie bearbeiten");
        put("Boş not kaydedilemez.", "Cannot save an empty note.", "Leere Notiz kann nicht gespeichert werden.");
        put("Boşta Testi Başlat", "Start Idle Test", "Leerlauf-Test starten");
        put("Bu ayki hak kullanıldı", "This month's allowance used", "Monatskontingent verbraucht");
        put("Bu ayki hediye hakkın kullanıldı. Kod yalnızca bir hesapta geçerli.", "This month's gift allowance has been used. Each code is valid for one account.", "Dein monatliches Geschenk-Kontingent wurde genutzt. Der Code gilt nur für ein Konto.");
        // The two Turkish sentences form one key, so either sentence passed alone is a miss. Both
        // values also keep the statement and the question together as one string.
        put("Bu değişiklik sadece 1 defa yapılacaktır. Vazgeçmek istediğine emin misin?", "This change can only be made once. Are you sure you want to cancel?", "Diese Änderung ist nur einmalig möglich. Möchtest du wirklich abbrechen?");
        put("Bu durum artık görünmüyor.", "This status is no longer visible.", "Dieser Status ist nicht mehr sichtbar.");
        put("Bu filtrede kayıt yok.", "No records in this filter.", "Keine Einträge in diesem Filter.");
        put("Bu grupta henüz paylaşılan medya yok.", "No shared media in this group yet.", "Noch keine geteilten Medien in dieser Gruppe.");
        put("Bu görüşme sona erdi.", "This call has ended.", "Dieses Gespräch wurde beendet.");
        put("Bu hesaba ait telefondaki yazılı ve sesli Rider Notları da şimdi sil. Bu işlem geri alınamaz; 7 günlük hesap kurtarma süresi sesli notları geri getirmez.", "Also delete local text and voice Rider Notes for this account now. This cannot be undone; the 7-day recovery window does not restore voice notes.", "Auch lokale Text- und Sprach-Rider-Notizen dieses Kontos jetzt löschen. Dies ist endgültig; die 7-tägige Kontowiederherstellung stellt Sprachnotizen nicht wieder her.");
        put("Bu hesap için kullanıcı adı seçimi zaten tamamlandı.", "Username selection is already completed for this account.", "Die Benutzernamenwahl für dieses Konto ist bereits abgeschlossen.");
        put("Bu hesap silinmiş. Sohbet geçmişi yalnızca okunabilir.", "This account has been deleted. Chat history is read-only.", "Dieses Konto wurde gelöscht. Der Chatverlauf ist schreibgeschützt.");
        put("Bu işlem hesabındaki ikinci güvenlik aşamasını kaldırır.", "This removes the second security step from your account.", "Dadurch wird die zweite Sicherheitsstufe von deinem Konto entfernt.");
        put("Bu kişiyi engelledin.", "You blocked this person.", "Du hast diese Person blockiert.");
        put("Bu kodları güvenli bir yerde sakla. Her biri bir kez kullanılabilir. Tekrar gösterilmez; yeni liste eskisini geçersiz kılar.", "Store these codes safely. Each can be used once. They won't be shown again; a new list invalidates the old one.", "Bewahre diese Codes sicher auf. Jeder ist einmalig verwendbar und wird nicht erneut angezeigt; eine neue Liste macht alte Codes ungültig.");
        put("Bu kullanıcı adı bulunamadı.", "Username not found.", "Dieser Benutzername wurde nicht gefunden.");
        put("Bu oda için davet oluşturulamadı.", "Could not create invite for this room.", "Für diesen Raum konnte keine Einladung erstellt werden.");
        put("Bu odada engellenen üye yok.", "No blocked members in this room.", "Keine blockierten Mitglieder in diesem Raum.");
        put("Bu oturum kapatılsın mı?", "Sign out of this session?", "Diese Sitzung abmelden?");
        put("Bu oturum uzaktan kapatıldı.", "This session was signed out remotely.", "Diese Sitzung wurde aus der Ferne beendet.");
        put("Bu parça kuyruktan çıkarılsın mı?", "Remove this track from the queue?", "Diesen Titel aus der Warteschlange entfernen?");
        // The ASCII apostrophe inside 'Keşfet'ten' needs no escaping in a double-quoted Java
        // literal, so the key holds the character exactly as written. A source using ’ instead
        // would not match.
        put("Bu paylaşım Keşfet'ten silinsin mi?", "Delete this post from Explore?", "Diesen Beitrag aus Entdecken löschen?");
        put("Bu sayfada aktif hesap yasağı yok.", "No active account bans on this page.", "Keine aktiven Kontosperren auf dieser Seite.");
        put("Bu sohbet artık kullanılabilir değil.", "This chat is no longer available.", "Dieser Chat ist nicht mehr verfügbar.");
        put("Bu sürümle kaydedilen giriş oturumları. Yeni cihaz girişinde bildirim gönderilir.", "Sign-in sessions recorded with this version. You'll be notified on new device logins.", "Mit dieser Version erfasste Anmeldesitzungen. Bei neuen Geräte-Logins wirst du benachrichtigt.");
        // 'Cevapsız' matches only when passed alone. 'Cevapsız görüntülü arama' has its own row
        // and is not assembled from this one.
        put("Cevapsız", "Missed", "Verpasst");
        put("Ceza Ayrıntıları", "Penalty Details", "Strafendetails");
        // 'Ceza Kaldırma' and 'Cezayı Kaldır' are different Turkish keys that both produce 'Lift
        // Penalty' and 'Strafe aufheben'. The table only runs from Turkish to the other two
        // languages, so several keys sharing one value cause no conflict, and nothing looks up by
        // English text.
        put("Ceza Kaldırma", "Lift Penalty", "Strafe aufheben");
        put("Ceza gerekçesi (zorunlu)", "Penalty reason (required)", "Begründung (erforderlich)");
        put("Ceza kaldırma onayı", "Confirm lifting penalty", "Aufhebung bestätigen");
        put("Ceza onayı", "Confirm penalty", "Strafe bestätigen");
        put("Ceza süresini seç", "Select penalty duration", "Strafdauer wählen");
        put("Ceza türünü seç", "Select penalty type", "Strafart wählen");
        put("Cezayı Kaldır", "Lift Penalty", "Strafe aufheben");
        put("Cezayı Uygula", "Apply Penalty", "Strafe verhängen");
        put("Daha eski medyaları yükle", "Load older media", "Ältere Medien laden");
        put("Davet edebileceğin arkadaş yok.", "No friends available to invite.", "Keine Freunde zum Einladen verfügbar.");
        put("Davet edilen oda artık erişilebilir değil.", "The invited room is no longer accessible.", "Der eingeladene Raum ist nicht mehr erreichbar.");
        put("Davet kodu bulunamadı.", "Invite code not found.", "Einladungscode nicht gefunden.");
        // 'Davete Katıl' and 'Davetle Katıl' differ by one letter and map to different English
        // phrases, 'Join Invite' and 'Join with Invite'. Exact matching keeps them apart, so each
        // source string gets its own label.
        put("Davete Katıl", "Join Invite", "Einladung annehmen");
        put("Davetle Katıl", "Join with Invite", "Mit Einladung beitreten");
        put("Desteklenen Authenticator doğrulaması bulunamadı.", "No supported Authenticator verification found.", "Keine unterstützte Authenticator-Verifizierung gefunden.");
        put("Devam eden bir özel araman var. Önce görüşmeni bitir.", "You have an active private call. End your call first.", "Du hast ein laufendes Privatgespräch. Beende es zuerst.");
        put("Devam eden sesli görüşmenden ayrıl.", "Leave your ongoing voice call.", "Verlasse dein laufendes Sprachgespräch.");
        put("Değerlendirme notu (zorunlu)", "Review note (required)", "Prüfnotiz (erforderlich)");
        put("Dil ve Çeviri", "Language & Translation", "Sprache & Übersetzung");
        // 'Diğer Tüm Oturumları Kapat' and 'Diğer oturumları kapat' differ in wording and case.
        // Each gets its own title-case or sentence-case English value, while both German values
        // share the same words apart from 'Alle'.
        put("Diğer Tüm Oturumları Kapat", "Sign Out All Other Sessions", "Alle anderen Sitzungen abmelden");
        put("Diğer oturumları kapat", "Sign out other sessions", "Andere Sitzungen abmelden");
        put("Dosya açılamadı.", "Could not open file.", "Datei konnte nicht geöffnet werden.");
        put("Dosya yazılamadı.", "Could not write file.", "Datei konnte nicht geschrieben werden.");
        put("Doğrula ve Etkinleştir", "Verify & Enable", "Prüfen & Aktivieren");
        put("Doğrulama Oracle sunucusunda yapılır. Kodlarını kimseyle paylaşma.", "Verification runs on the Oracle server. Never share your codes.", "Die Verifizierung erfolgt auf dem Oracle-Server. Teile deine Codes mit niemandem.");
        put("Doğrulama başarısız.", "Verification failed.", "Verifizierung fehlgeschlagen.");
        put("Doğrulama e-postası gönderildi.", "Verification email sent.", "Bestätigungs-E-Mail gesendet.");
        put("Doğrulama e-postası gönderilemedi: ", "Could not send verification email: ", "Bestätigungs-E-Mail konnte nicht gesendet werden: ");
        put("Doğrulama yöntemi", "Verification method", "Verifizierungsmethode");
        put("Doğrulamayı Kapat", "Turn Off Verification", "Verifizierung deaktivieren");
        put("Durum kaldırılamadı.", "Could not remove status.", "Status konnte nicht entfernt werden.");
        put("Durum paylaşılamadı.", "Could not share status.", "Status konnte nicht geteilt werden.");
        put("E-posta güncellenemedi: ", "Could not update email: ", "E-Mail konnte nicht aktualisiert werden: ");
        // Length limits appear in parentheses as plain text. '(4–20)' and '(3–30)' are copied
        // unchanged into both values, so the figures shown in every language come from the same
        // literal and are never checked here.
        put("E-posta, kullanıcı adı (4–20) ve görünen ad (3–30) bilgilerini kontrol et.", "Check your email, username (4–20), and display name (3–30).", "Prüfe E-Mail, Benutzername (4–20) und Anzeigename (3–30).");
        put("Eklemek istediğin parçaya dokun.", "Tap a track to add.", "Tippe auf einen Titel, um ihn hinzuzufügen.");
        put("Ekran kapalı/boşta referans", "Screen-off / idle baseline", "Bildschirm aus / Leerlauf-Referenz");
        put("Emoji seç", "Choose emoji", "Emoji wählen");
        put("En az 2 seçenek yazmalısın.", "Enter at least 2 options.", "Gib mindestens 2 Optionen ein.");
        put("En fazla 15 saniye, AAC ses kaydı. Ses yalnızca sen başlattığında kaydedilir.", "Up to 15 seconds, AAC audio recording. Audio is only recorded when you start.", "Bis zu 15 Sekunden, AAC-Aufnahme. Audio wird nur aufgenommen, wenn du startest.");
        put("Engel kaldırılamadı: ", "Could not unblock: ", "Konnte nicht entsperrt werden: ");
        put("Engel listesi alınamadı.", "Could not load block list.", "Blockierliste konnte nicht geladen werden.");
        put("Engeli Kaldır", "Unblock", "Entsperren");
        put("Engellenen kişiler", "Blocked people", "Blockierte Personen");
        put("Engellenen Üyeler", "Blocked Members", "Blockierte Mitglieder");
        put("Eski sürümden kalan, sahibi doğrulanamayan yerel notlar korunuyor; güvenlik nedeniyle bu hesaba otomatik aktarılmadı.", "Legacy local notes without verified ownership are preserved; they were not auto-imported for security.", "Alte lokale Notizen ohne bestätigten Eigentümer bleiben erhalten und wurden aus Sicherheitsgründen nicht automatisch übernommen.");
        put("Evet, vazgeç", "Yes, cancel", "Ja, abbrechen");
        put("Fotoğraf değiştir, aç veya kaldır", "Change, open, or remove photo", "Foto ändern, öffnen oder entfernen");
        put("Fotoğraf eklendi.", "Photo added.", "Foto hinzugefügt.");
        put("Fotoğraf galeriye kaydedildi.", "Photo saved to gallery.", "Foto in Galerie gespeichert.");
        put("Fotoğraf hazırlanamadı.", "Could not prepare photo.", "Foto konnte nicht vorbereitet werden.");
        put("Fotoğraf hazırlanamadı. Başka bir fotoğraf seç.", "Could not prepare photo. Choose another photo.", "Foto konnte nicht vorbereitet werden. Wähle ein anderes Foto.");
        put("Fotoğraf hazırlanamadı. Lütfen başka fotoğraf seç.", "Could not prepare photo. Please choose another photo.", "Foto konnte nicht vorbereitet werden. Bitte wähle ein anderes Foto.");
        put("Fotoğraf kaldırılsın mı?", "Remove photo?", "Foto entfernen?");
        put("Fotoğraf kaydedilemedi.", "Could not save photo.", "Foto konnte nicht gespeichert werden.");
        put("Fotoğraf seçici açılamadı.", "Could not open photo picker.", "Fotoauswahl konnte nicht geöffnet werden.");
        put("Fotoğraf silinsin mi?", "Delete photo?", "Foto löschen?");
        put("Fotoğraf veya açıklama ekle.", "Add a photo or description.", "Füge ein Foto oder eine Beschreibung hinzu.");
        put("Fotoğraf çekmek için kamera izni gerekli.", "Camera permission is required to take a photo.", "Für Fotos ist die Kameraberechtigung erforderlich.");
        put("Fotoğrafı Değiştir", "Change Photo", "Foto ändern");
        put("Fotoğrafı gönder?", "Send photo?", "Foto senden?");
        put("Fotoğrafı sil", "Delete photo", "Foto löschen");
        put("Galeri açılamadı.", "Could not open gallery.", "Galerie konnte nicht geöffnet werden.");
        put("Galeri veya Fotoğraflar uygulaması bulunamadı.", "No Gallery or Photos app found.", "Keine Galerie- oder Foto-App gefunden.");
        put("Garajım", "My Garage", "Meine Garage");
        put("Gerekçe gerekli.", "Reason is required.", "Begründung erforderlich.");
        // 'Geç' is a short key and matches only as the whole input. Strings that start with the
        // same letters, such as 'Geçerli e-posta gir.', have their own rows and are never reached
        // through this one.
        put("Geç", "Skip", "Überspringen");
        put("Geçerli RiderChat ID gir.", "Enter a valid RiderChat ID.", "Gib eine gültige RiderChat-ID ein.");
        put("Geçerli bir kullanıcı adı gir.", "Enter a valid username.", "Gib einen gültigen Benutzernamen ein.");
        put("Geçerli davet kodu gir.", "Enter a valid invite code.", "Gib einen gültigen Einladungscode ein.");
        put("Geçerli e-posta gir.", "Enter a valid email.", "Gib eine gültige E-Mail ein.");
        put("Geçmiş Kaydını Sil", "Delete History Entry", "Verlaufseintrag löschen");
        put("Geçmiş alınamadı", "Could not load history", "Verlauf konnte nicht geladen werden");
        put("Geçmişi Temizle", "Clear History", "Verlauf löschen");
        put("Geçmişi temizle", "Clear history", "Verlauf löschen");
        // 'Giriş: ' and 'Katılım: ' are distinct keys with the same translation, 'Joined: ' in
        // English and 'Beigetreten: ' in German. Both need the trailing space to match.
        put("Giriş: ", "Joined: ", "Beigetreten: ");
        put("Girişi Doğrula", "Verify Sign-In", "Anmeldung bestätigen");
        put("GitHub Raw bağlantısı", "GitHub Raw link", "GitHub-Raw-Link");
        put("Gizlilik ayarı kaydedilemedi.", "Could not save privacy setting.", "Datenschutzeinstellung konnte nicht gespeichert werden.");
        put("Gruba oylama sorusu gönder", "Send a poll question to the group", "Eine Umfrage an die Gruppe senden");
        put("Grup Fotoğrafı", "Group Photo", "Gruppenfoto");
        put("Grup Hakkında", "About Group", "Über die Gruppe");
        put("Grup Medyası", "Group Media", "Gruppenmedien");
        put("Grup bildirimleri açıldı.", "Group notifications enabled.", "Gruppenbenachrichtigungen aktiviert.");
        put("Grup bilgileri güncellendi.", "Group info updated.", "Gruppeninfos aktualisiert.");
        put("Grup fotoğrafı güncellendi.", "Group photo updated.", "Gruppenfoto aktualisiert.");
        put("Grup fotoğrafı hazırlanamadı.", "Could not prepare group photo.", "Gruppenfoto konnte nicht vorbereitet werden.");
        put("Grup fotoğrafı kaldırıldı.", "Group photo removed.", "Gruppenfoto entfernt.");
        put("Grup sessize alındı.", "Group muted.", "Gruppe stummgeschaltet.");
        put("Gruplar yüklenemedi.", "Could not load groups.", "Gruppen konnten nicht geladen werden.");
        put("Görüldü ayarı kaydedilemedi.", "Could not save read receipt setting.", "Lesebestätigungseinstellung konnte nicht gespeichert werden.");
        put("Görüldü ayarı yüklenemedi.", "Could not load read receipt setting.", "Lesebestätigungseinstellung konnte nicht geladen werden.");
        put("Görüldü bilgisi", "Read receipts", "Lesebestätigungen");
        put("Görünen Ad", "Display Name", "Anzeigename");
        put("Görüntüle", "View", "Ansehen");
        put("Görünürlük ve Şifre", "Visibility & Password", "Sichtbarkeit & Passwort");
        // The key contains the typographic apostrophe in 'XP’si', and the values keep 'XP'
        // unchanged. A source written with the ASCII apostrophe would not match.
        put("Görüşme XP’si henüz etkin değil.", "Call XP is not active yet.", "Gesprächs-XP ist noch nicht aktiv.");
        put("Görüşme daveti gönderildi.", "Call invite sent.", "Anrufeinladung gesendet.");
        put("Güncel yasal belgeler için uygulamayı güncelle.", "Update the app for the latest legal documents.", "Aktualisiere die App für aktuelle Rechtsdokumente.");
        put("Güvenlik bilgisi alınamadı.", "Could not load security info.", "Sicherheitsinfos konnten nicht geladen werden.");
        put("Güvenlik için mevcut şifreni doğrula.", "Verify your current password for security.", "Bestätige zur Sicherheit dein aktuelles Passwort.");
        put("Haritada gör · Yol tarifi", "View on map · Directions", "Auf Karte ansehen · Route");
        put("Haritadan konum paylaş", "Share location from map", "Standort über Karte teilen");
        // 'Hazır ' keeps a trailing space in the key and in both values. 'Hazır' without the space
        // is not a key and would come back in Turkish.
        put("Hazır ", "Ready ", "Bereit ");
        put("Hazırlanan video yükleniyor…", "Uploading prepared video…", "Vorbereitetes Video wird hochgeladen…");
        put("Hediye hakkı kontrol ediliyor…", "Checking gift allowance…", "Geschenk-Kontingent wird geprüft…");
        put("Hediye kodu oluşturuluyor…", "Generating gift code…", "Geschenkcode wird erstellt…");
        put("Henüz arayabileceğin arkadaşın yok.", "You have no friends to call yet.", "Du hast noch keine Freunde zum Anrufen.");
        put("Henüz arkadaşın yok", "No friends yet", "Noch keine Freunde");
        put("Henüz beğeni veya yorum bildirimi yok.", "No like or comment notifications yet.", "Noch keine Like- oder Kommentarbenachrichtigungen.");
        put("Henüz kod oluşturulmadı.", "No code generated yet.", "Noch kein Code erstellt.");
        put("Henüz oy yok", "No votes yet", "Noch keine Stimmen");
        put("Henüz sesli not yok.", "No voice notes yet.", "Noch keine Sprachnotizen.");
        put("Henüz yorum yok. İlk yorumu sen yaz!", "No comments yet. Be the first to comment!", "Noch keine Kommentare. Schreib den ersten!");
        put("Henüz yönetici atanmadı.", "No admins assigned yet.", "Noch keine Admins zugewiesen.");
        put("Hesabımı Gizle", "Hide My Account", "Mein Konto verbergen");
        put("Hesabın Yeni İnsanlar listesinde görünür.", "Your account is visible in New People.", "Dein Konto ist in Neue Leute sichtbar.");
        put("Hesabın Yeni İnsanlar listesinden gizlendi.", "Your account is hidden from New People.", "Dein Konto ist in Neue Leute verborgen.");
        put("Hesabınız gizli", "Your account is private", "Dein Konto ist privat");
        put("Hesabınız gizli olduğu için buradaki kullanıcıları görmüyorsunuz ve kimseye görünmüyorsunuz. Görünürlüğü açmak için dokunun.", "Because your account is private, you don't see people here and aren't visible to others. Tap to turn on visibility.", "Da dein Konto privat ist, siehst du hier niemanden und bist nicht sichtbar. Tippe, um die Sichtbarkeit zu aktivieren.");
        put("Hesap silme durumu alınamadı.", "Could not check account deletion status.", "Kontolöschstatus konnte nicht geladen werden.");
        put("Hesap ve Güvenlik", "Account & Security", "Konto & Sicherheit");
        put("Hesap şifreni değiştir", "Change your account password", "Kontopasswort ändern");
        put("Hesapta e-posta adresi bulunamadı.", "No email address found on account.", "Keine E-Mail-Adresse im Konto gefunden.");
        put("Kalan süre: ", "Time left: ", "Verbleibend: ");
        put("Kaldırma gerekçesi", "Removal reason", "Grund für Entfernung");
        put("Kaldırıldı: ", "Removed: ", "Entfernt: ");
        put("Kalıcı", "Permanent", "Dauerhaft");
        put("Kamera açılamadı. Galeriden fotoğraf seçebilirsin.", "Could not open camera. You can pick a photo from the gallery.", "Kamera konnte nicht geöffnet werden. Wähle ein Foto aus der Galerie.");
        put("Kamera açılamadı. Sesli görüşme sürüyor.", "Could not open camera. Voice call continues.", "Kamera konnte nicht geöffnet werden. Sprachanruf läuft weiter.");
        put("Kamera izni verilmedi. Sesli görüşme sürüyor.", "Camera permission denied. Voice call continues.", "Kameraberechtigung verweigert. Sprachanruf läuft weiter.");
        // The key ends with ' · ', and both values keep the dot and its trailing space, so any
        // text placed after the result stays separated by the same separator.
        put("Kanıt · ", "Evidence · ", "Beleg · ");
        put("Kapak Fotoğrafı Alanını Seç", "Select Cover Photo Area", "Titelbildbereich wählen");
        put("Kapak değiştirildi.", "Cover changed.", "Titelbild geändert.");
        put("Kapak fotoğrafı açılamadı.", "Could not open cover photo.", "Titelbild konnte nicht geöffnet werden.");
        put("Kapak fotoğrafı güncellendi.", "Cover photo updated.", "Titelbild aktualisiert.");
        put("Kapak hazırlanamadı.", "Could not prepare cover.", "Titelbild konnte nicht vorbereitet werden.");
        put("Kapak kaldırılamadı.", "Could not remove cover.", "Titelbild konnte nicht entfernt werden.");
        put("Kapak yüklenemedi.", "Could not upload cover.", "Titelbild konnte nicht hochgeladen werden.");
        put("Kapak, rozet ve QR birlikte değişir", "Cover, badge, and QR change together", "Titelbild, Abzeichen und QR ändern sich gemeinsam");
        put("Kapalı odalar listede görünür. Gizli odalar yalnızca davetlilere görünür.", "Closed rooms appear in the list. Hidden rooms are visible to invitees only.", "Geschlossene Räume erscheinen in der Liste. Versteckte Räume sind nur für Eingeladene sichtbar.");
        put("Kapalı ve gizli odalara yalnızca oda sahibi davet gönderebilir.", "Only the room owner can send invites to closed and hidden rooms.", "Nur der Raumeigentümer kann Einladungen zu geschlossenen und versteckten Räumen senden.");
        put("Katılma isteği gönderildi.", "Join request sent.", "Beitrittsanfrage gesendet.");
        put("Katılma İstekleri", "Join Requests", "Beitrittsanfragen");
        put("Katılım reddedildi: ", "Join declined: ", "Beitritt abgelehnt: ");
        put("Katılım: ", "Joined: ", "Beigetreten: ");
        put("Katılımcı sınırı", "Participant limit", "Teilnehmerlimit");
        put("Katılımcılar alınamadı", "Could not load participants", "Teilnehmer konnten nicht geladen werden");
        put("Katılımcılar yalnızca yetkili kişilere görünür.", "Participants are visible to authorized people only.", "Teilnehmer sind nur für berechtigte Personen sichtbar.");
        put("Katılımcılar yükleniyor…", "Loading participants…", "Teilnehmer werden geladen…");
        put("Kayda Başla", "Start Recording", "Aufnahme starten");
        put("Kaydediliyor… 15 saniyede otomatik tamamlanır.", "Recording… finishes automatically in 15 seconds.", "Aufnahme… endet automatisch nach 15 Sekunden.");
        put("Kaydı Başlat", "Start Recording", "Aufnahme starten");
        put("Kaydı Bitir", "Stop Recording", "Aufnahme beenden");
        put("Kaydı dinleyebilir veya Ekle ile biyografine yerleştirebilirsin.", "You can listen to the recording or tap Add to place it in your bio.", "Du kannst die Aufnahme anhören oder mit Hinzufügen in deine Biografie setzen.");
        put("Kaydı İptal Et", "Cancel Recording", "Aufnahme abbrechen");
        // '135 KB' appears identically in all three columns. Keeping the figure aligned with a
        // different limit means editing the key and both values together; editing only the values
        // leaves the key matching the old source text.
        put("Kayıt 135 KB sınırını aştı. Yeniden kaydet.", "Recording exceeded 135 KB limit. Record again.", "Aufnahme überschreitet 135 KB. Bitte neu aufnehmen.");
        put("Kayıt dosyası bulunamadı veya boş.", "Recording file not found or empty.", "Aufnahmedatei nicht gefunden oder leer.");
        // 'Kayıt en az 1 saniye olmalı.' and the following key, which spells the number as 'bir'
        // and adds 'Yeniden dene.', are two rows. Both are needed because the lookup compares
        // characters, not meaning.
        put("Kayıt en az 1 saniye olmalı.", "Recording must be at least 1 second.", "Aufnahme muss mindestens 1 Sekunde lang sein.");
        put("Kayıt en az bir saniye olmalı. Yeniden dene.", "Recording must be at least one second. Try again.", "Aufnahme muss mindestens eine Sekunde lang sein. Erneut versuchen.");
        put("Kayıt okunamadı.", "Could not read recording.", "Aufnahme konnte nicht gelesen werden.");
        put("Kayıt tamamlanamadı. Tekrar dene.", "Could not complete recording. Try again.", "Aufnahme konnte nicht abgeschlossen werden. Erneut versuchen.");
        put("Kayıt çok büyük. Yeniden dene.", "Recording is too large. Try again.", "Aufnahme ist zu groß. Erneut versuchen.");
        put("Kendine istek gönderemezsin.", "You cannot send a request to yourself.", "Du kannst dir selbst keine Anfrage senden.");
        put("Kendini birkaç cümleyle anlat", "Tell others about yourself in a few sentences", "Erzähl in ein paar Sätzen über dich");
        put("Keşfet Etkileşimleri", "Explore Activity", "Entdecken-Aktivität");
        put("Keşfet'te Paylaş", "Share on Explore", "In Entdecken teilen");
        put("Keşfet'te paylaşıldı.", "Shared on Explore.", "In Entdecken geteilt.");
        put("Kimler mesaj isteği gönderebilir?", "Who can send message requests?", "Wer darf Nachrichtenanfragen senden?");
        put("Kişi engellendi.", "Person blocked.", "Person blockiert.");
        put("Klasik RiderPro tasarımı", "Classic RiderPro design", "Klassisches RiderPro-Design");
        put("Klavyeden bir emoji seç", "Choose an emoji from keyboard", "Emoji über Tastatur wählen");
        put("Kod Oluştur", "Generate Code", "Code erstellen");
        put("Kod bu odaya ait değil.", "Code does not belong to this room.", "Der Code gehört nicht zu diesem Raum.");
        put("Kod doğrulanıyor…", "Verifying code…", "Code wird geprüft…");
        put("Kod kopyalandı.", "Code copied.", "Code kopiert.");
        put("Kod sayısı", "Code count", "Anzahl Codes");
        put("Kod tek kullanımlıktır. Kullanıldığında bir hesaba bağlanır.", "Code is single-use. Once used, it is bound to an account.", "Der Code ist einmalig nutzbar und wird bei Einlösung an ein Konto gebunden.");
        put("Kodlar yükleniyor…", "Loading codes…", "Codes werden geladen…");
        put("Kodları Sakladım", "I Saved the Codes", "Codes gespeichert");
        put("Kodları Yenile", "Refresh Codes", "Codes erneuern");
        put("Kodu Etkinleştir", "Activate Code", "Code einlösen");
        put("Koleksiyon adı", "Collection name", "Sammlungsname");
        put("Koleksiyon adı gir.", "Enter a collection name.", "Gib einen Sammlungsnamen ein.");
        put("Koleksiyon kapağı yap", "Set as collection cover", "Als Sammlungscover festlegen");
        put("Koleksiyon uygulandı.", "Collection applied.", "Sammlung angewendet.");
        put("Koleksiyonlarım", "My Collections", "Meine Sammlungen");
        // 'Koleksiyonlarım  ' with two trailing spaces is a separate key from 'Koleksiyonlarım'.
        // The values keep the same two spaces, so the padding carries into English and German.
        put("Koleksiyonlarım  ", "My Collections  ", "Meine Sammlungen  ");
        put("Konum Gönder", "Send Location", "Standort senden");
        put("Konum gönderilemedi: ", "Could not send location: ", "Standort konnte nicht gesendet werden: ");
        put("Konum göndermek için konum izni gerekli.", "Location permission is required to send location.", "Für das Senden des Standorts ist die Standortberechtigung erforderlich.");
        put("Konumu Gönder", "Send Location", "Standort senden");
        // The hint inside the parentheses is translated too, turning '@kullanici' into '@user' and
        // '@name'. The whole key, brackets included, must match for the row to apply.
        put("Kullanıcı adı gir (@kullanici)", "Enter username (@user)", "Benutzernamen eingeben (@name)");
        put("Kullanıcı adı kaydedilemedi: ", "Could not save username: ", "Benutzername konnte nicht gespeichert werden: ");
        put("Kullanıcı adı veya görünen ad ara", "Search username or display name", "Nach Benutzer- oder Anzeigenamen suchen");
        put("Kullanıcı adı veya görünen ad geçersiz.", "Invalid username or display name.", "Ungültiger Benutzer- oder Anzeigename.");
        put("Kullanıcı adı yüklenemedi", "Could not load username", "Benutzername konnte nicht geladen werden");
        // The key ends with '@', which stays the last character of both values. Text that follows
        // the '@' is not part of this key, so the row matches only the bare label.
        put("Kullanıcı adın @", "Your username @", "Dein Benutzername @");
        put("Kullanıcı adını seç", "Choose your username", "Benutzernamen wählen");
        put("Kullanıcı ara (Rider ID / ad)", "Search user (Rider ID / name)", "Nutzer suchen (Rider-ID / Name)");
        put("Kullanıcı bulunamadı.", "User not found.", "Benutzer nicht gefunden.");
        put("Kullanıcıyı Bul", "Find User", "Benutzer finden");
        put("Kurtarma Kodları", "Recovery Codes", "Wiederherstellungscodes");
        put("Kurtarma Kodlarını Yenile", "Regenerate Recovery Codes", "Wiederherstellungscodes erneuern");
        put("Kurucu rozeti yalnızca kurucu hesabına açıktır.", "Founder badge is only available to the founder account.", "Das Gründer-Abzeichen steht nur dem Gründerkonto zur Verfügung.");
        put("Kurulum başlatılamadı.", "Could not start setup.", "Einrichtung konnte nicht gestartet werden.");
        put("Kurulum tamamlanamadı.", "Could not complete setup.", "Einrichtung konnte nicht abgeschlossen werden.");
        put("Kuyruğu Temizle", "Clear Queue", "Warteschlange leeren");
        put("Kısıtlı çocuk güvenliği vakası. İçeriği kopyalamadan incele; gerekli resmî bildirim ve müdahale sürecini uygula.", "Restricted child safety case. Review without copying content; follow official reporting and response procedures.", "Eingeschränkter Kinderschutzfall. Ohne Kopieren prüfen und offizielle Meldeverfahren einhalten.");
        put("Marka ve Model (örn. Yamaha MT-07)", "Make & Model (e.g. Yamaha MT-07)", "Marke & Modell (z. B. Yamaha MT-07)");
        put("Medya açılamadı.", "Could not open media.", "Medien konnten nicht geöffnet werden.");
        put("Medya yüklenemedi: ", "Could not load media: ", "Medien konnten nicht geladen werden: ");
        put("Medya yükleniyor…", "Loading media…", "Medien werden geladen…");
        put("Medyalar yüklenemedi.", "Could not load media.", "Medien konnten nicht geladen werden.");
        put("Medyalar yükleniyor…", "Loading media…", "Medien werden geladen…");
        put("Merhaba", "Hello", "Hallo");
        // The key uses an ASCII hyphen in '1-1000' while the values use an en dash. The Turkish
        // column follows the source spelling, and the other columns may use different typography.
        put("Mesaj 1-1000 karakter olmalı.", "Message must be 1–1000 characters.", "Nachricht muss 1–1000 Zeichen lang sein.");
        put("Mesaj Gönder", "Send Message", "Nachricht senden");
        put("Mesaj boş olamaz.", "Message cannot be empty.", "Nachricht darf nicht leer sein.");
        put("Mesaj düzenlenemedi: ", "Could not edit message: ", "Nachricht konnte nicht bearbeitet werden: ");
        put("Mesaj geri alınamadı: ", "Could not undo message: ", "Nachricht konnte nicht rückgängig gemacht werden: ");
        put("Mesaj gönderilemedi: ", "Could not send message: ", "Nachricht konnte nicht gesendet werden: ");
        put("Mesaj isteği gizliliğin güncellendi.", "Message request privacy updated.", "Privatsphäre für Nachrichtenanfragen aktualisiert.");
        put("Mesaj isteğin gönderildi.", "Message request sent.", "Nachrichtenanfrage gesendet.");
        put("Mesaj referansı", "Message reference", "Nachrichtenreferenz");
        put("Mesaj silme işlemleri geri alınamaz.", "Message deletions cannot be undone.", "Das Löschen von Nachrichten kann nicht rückgängig gemacht werden.");
        put("Mesaj İsteği Gizliliği", "Message Request Privacy", "Nachrichtenanfragen-Datenschutz");
        put("Mesaj İsteği Gönder", "Send Message Request", "Nachrichtenanfrage senden");
        put("Mesajlar alınamadı: ", "Could not load messages: ", "Nachrichten konnten nicht geladen werden: ");
        put("Mesajları Sil", "Delete Messages", "Nachrichten löschen");
        put("Mesajları yenile", "Refresh messages", "Nachrichten aktualisieren");
        put("Mesajı Düzenle", "Edit Message", "Nachricht bearbeiten");
        put("Mesajı Sil", "Delete Message", "Nachricht löschen");
        put("Mesajını yaz…", "Write your message…", "Nachricht schreiben…");
        put("Mevcut Kaydı Dinle", "Listen to Recording", "Aufnahme anhören");
        // 'Mevcut konum alınıyor…' and its longer variant with a second clause are separate rows.
        // Because there is no prefix matching, the shorter key never matches the longer text.
        put("Mevcut konum alınıyor…", "Getting current location…", "Aktueller Standort wird ermittelt…");
        put("Mevcut konum alınıyor… Haritadan da seçebilirsin", "Getting current location… You can also pick on the map", "Standort wird ermittelt… Du kannst auch auf der Karte wählen");
        put("Mevcut kullanıcı adın kalsın mı?", "Keep your current username?", "Aktuellen Benutzernamen behalten?");
        put("Mevcut kullanıcı adın: @", "Current username: @", "Aktueller Benutzername: @");
        put("Mevcut şifre", "Current password", "Aktuelles Passwort");
        put("Mikrofon başlatılamadı.", "Could not start microphone.", "Mikrofon konnte nicht gestartet werden.");
        put("Mikrofon iznini verdikten sonra tekrar Kaydı Başlat'a dokun.", "Grant microphone permission, then tap Start Recording again.", "Erteile die Mikrofonberechtigung und tippe erneut auf Aufnahme starten.");
        put("Mikrofon kaydı başlatılamadı.", "Could not start microphone recording.", "Mikrofonaufnahme konnte nicht gestartet werden.");
        put("Mikrofondan ses alınamadı. Kaydı tekrar başlat.", "No audio captured from microphone. Restart recording.", "Kein Ton vom Mikrofon erfasst. Aufnahme neu starten.");
        put("Moderatör Yetkisi Ver", "Grant Moderator", "Moderator ernennen");
        put("Müzik kuyruğundaki tüm parçalar silinsin mi?", "Remove all tracks from the music queue?", "Alle Titel aus der Musikwarteschlange entfernen?");
        put("Nasıl XP kazanılır?", "How to earn XP?", "Wie sammelt man XP?");
        put("Notların gizliliği", "Notes privacy", "Datenschutz der Notizen");
        put("Notu Düzenle", "Edit Note", "Notiz bearbeiten");
        put("Oda Yönetimi", "Room Management", "Raumverwaltung");
        put("Oda adı", "Room name", "Raumname");
        put("Oda adı 3-40 karakter olmalı", "Room name must be 3–40 characters", "Raumname muss 3–40 Zeichen lang sein");
        put("Oda artık mevcut değil.", "Room no longer exists.", "Dieser Raum existiert nicht mehr.");
        put("Oda ayarları güncellendi.", "Room settings updated.", "Raumeinstellungen aktualisiert.");
        put("Oda bilgileri alınamadı.", "Could not load room details.", "Raumdetails konnten nicht geladen werden.");
        put("Oda daveti arkadaşına gönderildi.", "Room invite sent to your friend.", "Raumeinladung an deinen Freund gesendet.");
        put("Oda fotoğrafı güncellendi.", "Room photo updated.", "Raumfoto aktualisiert.");
        put("Oda fotoğrafı kaydedilemedi: ", "Could not save room photo: ", "Raumfoto konnte nicht gespeichert werden: ");
        put("Oda gizliliği", "Room privacy", "Raum-Datenschutz");
        put("Oda kapak fotoğrafı kaydedildi.", "Room cover photo saved.", "Raumtitelbild gespeichert.");
        put("Oda kilidi açıldı.", "Room unlocked.", "Raum entsperrt.");
        put("Oda listeden kaldırılacak ve katılımcıların ses oturumu kapanacak.", "The room will be removed from the list and all voice sessions will close.", "Der Raum wird aus der Liste entfernt und alle Sprachsitzungen werden geschlossen.");
        put("Oda oluşturulamadı: ", "Could not create room: ", "Raum konnte nicht erstellt werden: ");
        put("Oda oluşturuldu.", "Room created.", "Raum erstellt.");
        put("Oda üyeliği kontrol edilemedi: ", "Could not verify room membership: ", "Raummitgliedschaft konnte nicht geprüft werden: ");
        put("Oda şifresi", "Room password", "Raumpasswort");
        // The whole placeholder, including the parentheses and '6–64', is one key. Both values
        // keep the same range, so the shown limit is identical in every language.
        put("Oda şifresi (6–64 karakter, boşsa mevcut kalır)", "Room password (6–64 chars, leave blank to keep current)", "Raumpasswort (6–64 Zeichen, leer lassen für aktuelles)");
        put("Oda şifresi gerekli", "Room password required", "Raumpasswort erforderlich");
        put("Oda şifresi kaydedildi.", "Room password saved.", "Raumpasswort gespeichert.");
        put("Oda şifresi veya davet bağlantısı", "Room password or invite link", "Raumpasswort oder Einladungslink");
        put("Oda şifresi: ", "Room password: ", "Raumpasswort: ");
        put("Oda şifresini belirle", "Set room password", "Raumpasswort festlegen");
        put("Oda şifresini değiştir", "Change room password", "Raumpasswort ändern");
        put("Oda şifresini oda sahibinden iste.", "Ask the room owner for the password.", "Frage den Raumeigentümer nach dem Passwort.");
        put("Oda şifresini paylaş", "Share room password", "Raumpasswort teilen");
        // The key ends with two spaces and an opening parenthesis. The count and closing
        // parenthesis that complete it lie outside the key, so only this exact prefix matches.
        // 'Çevrimiçi (' and 'Mesaj işlemi tamamlanamadı (' work the same way.
        put("Odada Katılımcılar  (", "Participants in Room  (", "Teilnehmer im Raum  (");
        put("Odalar alınamadı: ", "Could not load rooms: ", "Räume konnten nicht geladen werden: ");
        put("Odalar yüklenemedi: ", "Could not load rooms: ", "Räume konnten nicht geladen werden: ");
        put("Odaya arkadaş davet et", "Invite a friend to the room", "Freund in den Raum einladen");
        put("Odaya davet göndermek için önce arkadaş eklemelisin.", "Add friends first to send room invites.", "Füge zuerst Freunde hinzu, um Raumeinladungen zu senden.");
        put("Odayı Oluştur", "Create Room", "Raum erstellen");
        put("Odayı sil?", "Delete room?", "Raum löschen?");
        put("Okundu işaretle", "Mark as read", "Als gelesen markieren");
        put("Orijinal mesaj görünür alanda değil.", "Original message is outside the visible area.", "Ursprüngliche Nachricht liegt außerhalb des sichtbaren Bereichs.");
        put("Ortak arkadaş yok.", "No mutual friends.", "Keine gemeinsamen Freunde.");
        put("Oturum değişti.", "Session changed.", "Sitzung geändert.");
        put("Oturum kapatılmış.", "Session signed out.", "Sitzung abgemeldet.");
        put("Oturumlar yüklenemedi.", "Could not load sessions.", "Sitzungen konnten nicht geladen werden.");
        put("Oturumları Kapat", "Sign Out Sessions", "Sitzungen abmelden");
        put("Oy verenler yükleniyor…", "Loading voters…", "Abstimmende werden geladen…");
        put("Parça adı", "Track title", "Titelname");
        put("Parça süresi", "Track duration", "Titeldauer");
        put("Parçayı Sil", "Remove Track", "Titel entfernen");
        put("Paylaşılan Konum", "Shared Location", "Geteilter Standort");
        put("Paylaşım silindi.", "Post deleted.", "Beitrag gelöscht.");
        put("Paylaşımlarım", "My Posts", "Meine Beiträge");
        put("Paylaşımı Sil", "Delete Post", "Beitrag löschen");
        put("Pil", "Battery", "Akku");
        put("Pil durumu ve karşılaştırma testleri", "Battery status and comparison tests", "Akkustatus und Vergleichstests");
        // 'Pil eşiği: %' is a prefix key with the percent sign last, and 'Pil eşiği: %20' is the
        // only complete threshold. For '%20' the values move the sign after the number ('20%' and
        // '20 %'). Any other threshold, say 'Pil eşiği: %35', has no row, so the Turkish comes
        // back unless the prefix is looked up on its own.
        put("Pil eşiği: %", "Battery threshold: %", "Akkuschwelle: %");
        put("Pil eşiği: %20", "Battery threshold: 20%", "Akkuschwelle: 20 %");
        // The key and both values stop mid-sentence after 'veya ', 'or ' and 'oder ', each with
        // its trailing space. The continuation of the sentence must therefore be a separate
        // lookup.
        put("Pil seçtiğin eşik değere inince Ultra etkinleşir. Şarja bağlanınca veya ", "Ultra activates when battery drops to your threshold. On charger or ", "Ultra wird aktiv, wenn der Akku den Schwellenwert erreicht. Beim Laden oder ");
        put("Pil ölçümlerini temizle", "Clear battery measurements", "Akkumessungen löschen");
        put("Premium Kod Yönetimi", "Premium Code Management", "Premium-Code-Verwaltung");
        put("Premium Pasif · Tek kullanımlık aktivasyon kodu gerekli", "Premium Inactive · Single-use activation code required", "Premium inaktiv · Einmaliger Aktivierungscode erforderlich");
        put("Premium ayrıcalıklarını keşfet ve aktivasyon kodunla hesabına tanımla.", "Explore Premium perks and activate with your code.", "Entdecke Premium-Vorteile und löse deinen Aktivierungscode ein.");
        put("Premium etkinleştirildi.", "Premium activated.", "Premium aktiviert.");
        put("Premium hesabına tanımlandı.", "Premium added to your account.", "Premium wurde deinem Konto gutgeschrieben.");
        put("Premium kodu kopyalandı.", "Premium code copied.", "Premium-Code kopiert.");
        put("Premium süresi", "Premium duration", "Premium-Laufzeit");
        put("Premium tasarım kaydedildi", "Premium design saved", "Premium-Design gespeichert");
        put("Premium Üyelik Gerekli", "Premium Membership Required", "Premium-Mitgliedschaft erforderlich");
        put("Premium üyelik iptal edildi.", "Premium membership canceled.", "Premium-Mitgliedschaft gekündigt.");
        put("Premium üyeliğini iptal et?", "Cancel your Premium membership?", "Premium-Mitgliedschaft kündigen?");
        put("Profil Fotoğrafı Alanını Seç", "Select Profile Photo Area", "Profilbildbereich wählen");
        put("Profil açılamadı: ", "Could not open profile: ", "Profil konnte nicht geöffnet werden: ");
        put("Profil bağlantısı kopyalandı.", "Profile link copied.", "Profillink kopiert.");
        put("Profil fotoğrafı açılamadı.", "Could not open profile photo.", "Profilbild konnte nicht geöffnet werden.");
        put("Profil kullanıcı adı bulunamadı.", "Profile username not found.", "Profil-Benutzername nicht gefunden.");
        put("Profil müziği artık kullanılabilir değil.", "Profile music is no longer available.", "Profilmusik ist nicht mehr verfügbar.");
        put("Profil müziğini duraklat", "Pause profile music", "Profilmusik pausieren");
        put("Profil ve Kapak", "Profile & Cover", "Profil & Titelbild");
        put("Profil ve Kapak Fotoğrafları", "Profile & Cover Photos", "Profil- & Titelbilder");
        put("Profil ve kapak aynı set · Signature mücevher işçiliği", "Matching profile & cover set · Signature jewelry craft", "Passendes Profil- & Titelbild-Set · Signature-Design");
        put("Profil yüklenemedi", "Could not load profile", "Profil konnte nicht geladen werden");
        put("Profili Beğenenler", "Profile Likes", "Profil-Likes");
        put("Profili Gör", "View Profile", "Profil ansehen");
        put("QR kod oluşturulamadı.", "Could not generate QR code.", "QR-Code konnte nicht erstellt werden.");
        put("QR kodu tara veya anahtarı elle gir. Kurulum 10 dakika geçerli.", "Scan the QR code or enter the key manually. Setup is valid for 10 minutes.", "QR-Code scannen oder Schlüssel manuell eingeben. Einrichtung 10 Minuten gültig.");
        // The technical names and the '48 kHz' figure stay as written in all columns. The key
        // includes both sentences, so either sentence alone is a miss.
        put("RNNoise açıkken 48 kHz mono ses doğrudan işlenir. Diğer örnekleme hızlarında standart filtre kullanılır.", "With RNNoise enabled, 48 kHz mono audio is processed directly. Other sample rates use the standard filter.", "Mit aktiviertem RNNoise wird 48-kHz-Mono-Audio direkt verarbeitet. Andere Raten nutzen den Standardfilter.");
        put("Renk, desen ve halka seç", "Choose color, pattern, and ring", "Farbe, Muster und Ring wählen");
        put("RiderChat ID (@kullanıcı)", "RiderChat ID (@username)", "RiderChat-ID (@benutzer)");
        put("RiderChat ID artık kullanıcı adı oldu. Kullanıcı adı ile görünen ad farklıdır ve kullanıcı adı eşsiz olmalıdır. Bunu göz önünde bulundurarak kullanıcı adınızı değiştirebilirsiniz.", "RiderChat ID is now Username. Username differs from display name and must be unique. Keep this in mind when changing it.", "RiderChat-ID ist jetzt Benutzername. Benutzername und Anzeigename sind verschieden und der Benutzername muss eindeutig sein.");
        put("RiderChat Testi Başlat", "Start RiderChat Test", "RiderChat-Test starten");
        put("RiderChat topluluğu seni nasıl tanısın?", "How should the RiderChat community know you?", "Wie soll dich die RiderChat-Community kennenlernen?");
        put("RiderChat yüklü Android cihazlarda açılır", "Opens on Android devices with RiderChat installed", "Öffnet auf Android-Geräten mit installiertem RiderChat");
        put("RiderChat üyesi", "RiderChat member", "RiderChat-Mitglied");
        put("RiderChat üzerinden arkadaşa gönder", "Send to a friend via RiderChat", "Über RiderChat an einen Freund senden");
        put("RiderChat'in düzeni ve işlevleri değişmeden özel tema görünümü uygulanır.", "Applies custom theme styling without changing RiderChat's layout or features.", "Wendet das benutzerdefinierte Design an, ohne Layout oder Funktionen zu ändern.");
        put("RiderPro etkinleştirildi.", "RiderPro activated.", "RiderPro aktiviert.");
        put("RiderPro hesabına tanımlandı.", "RiderPro added to your account.", "RiderPro deinem Konto gutgeschrieben.");
        put("RiderPro kodu doğrulanıyor…", "Verifying RiderPro code…", "RiderPro-Code wird geprüft…");
        put("RiderPro tasarımını uygula", "Apply RiderPro design", "RiderPro-Design anwenden");
        put("RiderPro temaları", "RiderPro themes", "RiderPro-Designs");
        put("RiderPro · Bu teman\u0131n \u00F6zel kapak, \u00E7er\u00E7eve, rozet ve QR seti", "RiderPro \u00B7 Custom cover, frame, badge & QR set for this theme", "RiderPro \u00B7 Passendes Set aus Cover, Rahmen, Abzeichen & QR");
        put("RiderPro · Özel çerçeveler", "RiderPro · Custom frames", "RiderPro · Besondere Rahmen");
        put("RiderPro üyeliği gerekli.", "RiderPro membership required.", "RiderPro-Mitgliedschaft erforderlich.");
        put("Rütbeler", "Ranks", "Ränge");
        // 'Sabitleme kaldırıldı.', 'Sabitlemeyi kaldır?' and 'Sabitlemeyi Kaldır' are three rows
        // told apart by suffix, punctuation and case. Only the question form renders as 'Unpin
        // message?'.
        put("Sabitleme kaldırıldı.", "Unpinned.", "Fixierung aufgehoben.");
        put("Sabitlemeyi kaldır?", "Unpin message?", "Fixierung aufheben?");
        put("Sana arkadaşlık isteği gönderdi", "Sent you a friend request", "Hat dir eine Freundschaftsanfrage gesendet");
        put("Ses Değiştirici · Süper Admin", "Voice Changer · Super Admin", "Stimmverzerrer · Super Admin");
        put("Ses dosyası okunamadı.", "Could not read audio file.", "Audiodatei konnte nicht gelesen werden.");
        put("Ses kaydetmek için mikrofon izni gerekiyor.", "Microphone permission is required to record audio.", "Für Sprachaufnahmen ist die Mikrofonberechtigung erforderlich.");
        put("Ses kaydı başlatılamadı. Mikrofonun başka bir uygulamada kullanılmadığını kontrol et.", "Could not start recording. Check that no other app is using the microphone.", "Aufnahme konnte nicht gestartet werden. Prüfe, ob eine andere App das Mikrofon nutzt.");
        put("Ses kaydı kaydedilemedi. Birkaç saniye konuşup tekrar dene.", "Could not save audio recording. Speak for a few seconds and try again.", "Aufnahme konnte nicht gespeichert werden. Sprich einige Sekunden und versuche es erneut.");
        put("Ses kaydı oynatılamadı.", "Could not play audio recording.", "Aufnahme konnte nicht abgespielt werden.");
        put("Ses odasına bağlanmayı bekle.", "Wait until connected to the voice room.", "Warte, bis die Verbindung zum Sprachraum steht.");
        put("Ses oynatılamadı.", "Could not play audio.", "Audio konnte nicht abgespielt werden.");
        put("Ses servisi başlatılamadı. Tekrar dene.", "Could not start audio service. Try again.", "Audiodienst konnte nicht gestartet werden. Erneut versuchen.");
        put("Sesli Biyografi Kaydı", "Voice Bio Recording", "Sprachbiografie-Aufnahme");
        put("Sesli biyografi yükleniyor…", "Loading voice bio…", "Sprachbiografie wird geladen…");
        put("Sesli mesaj kaydetmek için görüşmeden ayrıl.", "Leave the call to record a voice message.", "Verlasse das Gespräch, um eine Sprachnachricht aufzunehmen.");
        put("Sesli not için görüşme mikrofonunu aç.", "Unmute the call microphone for voice notes.", "Aktiviere das Gesprächsmikrofon für Sprachnotizen.");
        put("Sesli notlar bu telefonda saklanır. Süper Admin ses efekti seçiliyse kayıt sırasında uygulanır.", "Voice notes are stored on this phone. If a Super Admin voice effect is selected, it is applied while recording.", "Sprachnotizen werden auf diesem Telefon gespeichert. Ein gewählter Super-Admin-Effekt wird bei der Aufnahme angewendet.");
        put("Sesli odaya dön · ", "Return to voice room · ", "Zurück zum Sprachraum · ");
        put("Sesli odaya katılmak için devam eden aramayı bitir.", "End the active call to join a voice room.", "Beende das laufende Gespräch, um einem Sprachraum beizutreten.");
        put("Sesli sohbet değiştirilsin mi?", "Switch voice chat?", "Sprachchat wechseln?");
        put("Sessize alma süresi", "Mute duration", "Stummschaltungsdauer");
        put("Seç", "Select", "Auswählen");
        put("Seç / Değiştir", "Select / Change", "Auswählen / Ändern");
        // 'en fazla 16' becomes 'up to 16' and 'max. 16'. The figure is plain text, and this class
        // reads no limit from anywhere.
        put("Seçenekler (en fazla 16)", "Options (up to 16)", "Optionen (max. 16)");
        put("Seçili", "Selected", "Ausgewählt");
        put("Seçim kaydedilemedi. Bağlantını kontrol edip yeniden dene.", "Could not save selection. Check your connection and try again.", "Auswahl konnte nicht gespeichert werden. Prüfe deine Verbindung.");
        put("Silinecek mesajın Firestore referansını gir.", "Enter the Firestore reference of the message to delete.", "Gib die Firestore-Referenz der zu löschenden Nachricht ein.");
        put("Silinmiş Kullanıcı", "Deleted User", "Gelöschter Benutzer");
        put("Silme talebi doğrulanamadı.", "Could not verify deletion request.", "Löschanfrage konnte nicht bestätigt werden.");
        put("Size mesaj isteği gönderdi", "Sent you a message request", "Hat dir eine Nachrichtenanfrage gesendet");
        put("Sohbet medyası", "Chat media", "Chat-Medien");
        put("Sohbet yüklenemedi: ", "Could not load chat: ", "Chat konnte nicht geladen werden: ");
        put("Sohbete Katıl", "Join Chat", "Chat beitreten");
        put("Sohbete oylama sorusu gönder", "Send a poll question to the chat", "Eine Umfrage an den Chat senden");
        put("Soru 2–180 karakter olmalı.", "Question must be 2–180 characters.", "Frage muss 2–180 Zeichen lang sein.");
        // In this key and the next, the German values equal the English ones, so translate gives
        // the same result for 'de' and 'en'. The '…' in '…/3' and '…/10' is a literal character of
        // the key, not a number.
        put("Süper Admin 1/1 · Admin ", "Super Admin 1/1 · Admin ", "Super Admin 1/1 · Admin ");
        put("Süper Admin 1/1 · Admin …/3 · Moderatör …/10", "Super Admin 1/1 · Admin …/3 · Moderator …/10", "Super Admin 1/1 · Admin …/3 · Moderator …/10");
        put("Süresiz", "Indefinite", "Unbegrenzt");
        put("Sürüşte", "Riding", "Unterwegs");
        // The values are abbreviations, 'Temp' and 'Temp.', so the output length does not follow
        // the input length here or in other rows.
        put("Sıcaklık", "Temp", "Temp.");
        put("Sıralama yükleniyor…", "Loading ranking…", "Rangliste wird geladen…");
        put("Tam görmek ve seçmek için sürükle veya iki parmakla yakınlaştır", "Drag or pinch to zoom to see and crop", "Ziehen oder mit zwei Fingern zoomen zum Zuschneiden");
        put("Tek kullanımlık kodlar · Hesap eşlemesi · Erken iptal", "Single-use codes · Account link · Early cancel", "Einmalcodes · Kontoverknüpfung · Vorzeitig kündigen");
        // The two 'Teknik Detaylar' keys differ only in the final arrow, ▴ or ▾, so each arrow
        // state has its own row. The two spaces before the arrow are part of both keys.
        put("Teknik Detaylar  ▴", "Technical Details  ▴", "Technische Details  ▴");
        put("Teknik Detaylar  ▾", "Technical Details  ▾", "Technische Details  ▾");
        put("Telefon içi deneysel efektlerdir; yapay zekâ ses dönüşümü değildir.", "On-device experimental effects; not AI voice conversion.", "Experimentelle Geräte-Effekte; keine KI-Stimmumwandlung.");
        put("Telefon soğuyunca video hazırlığı devam edecek.", "Video preparation will resume once the phone cools down.", "Videovorbereitung wird fortgesetzt, sobald das Telefon abgekühlt ist.");
        put("Temayı Uygula", "Apply Theme", "Design anwenden");
        put("Temayı ve uyumlu seti uygula", "Apply theme and matching set", "Design und passendes Set anwenden");
        put("Temizle", "Clear", "Leeren");
        put("Temizle (aktif ceza ve yetkiler değişmez)", "Clear (active penalties and roles stay unchanged)", "Leeren (aktive Strafen und Rollen bleiben unverändert)");
        put("Temizleme tamamlandı. Silinen mesaj: ", "Cleanup complete. Deleted messages: ", "Bereinigung abgeschlossen. Gelöschte Nachrichten: ");
        put("Tepki bırak", "Add reaction", "Reaktion hinzufügen");
        put("Testi Bitir ve Kaydet", "Finish & Save Test", "Test beenden & speichern");
        put("Tüm oda davetleri silindi.", "All room invites deleted.", "Alle Raumeinladungen gelöscht.");
        put("Tüm oda davetlerini sil", "Delete all room invites", "Alle Raumeinladungen löschen");
        put("Tür: ", "Type: ", "Typ: ");
        put("Uygula", "Apply", "Anwenden");
        put("Uygulama Java belleği: ", "App Java memory: ", "App-Java-Speicher: ");
        put("Uygulama ve Tercihler", "App & Preferences", "App & Einstellungen");
        put("Uzatma süresi", "Extension duration", "Verlängerungsdauer");
        put("Varsayılana Dön", "Reset to Default", "Auf Standard zurücksetzen");
        put("Ve daha fazlası her zaman geliyor!", "And more is always on the way!", "Und es kommt ständig mehr!");
        put("Veri", "Data", "Daten");
        put("Veriler alınamadı.", "Could not load data.", "Daten konnten nicht geladen werden.");
        put("Video açılamadı.", "Could not open video.", "Video konnte nicht geöffnet werden.");
        put("Video bu cihazda bulunamadı.", "Video not found on this device.", "Video auf diesem Gerät nicht gefunden.");
        put("Video bölümünü seç", "Select video segment", "Videoabschnitt wählen");
        put("Video hazırlanamadı.", "Could not prepare video.", "Video konnte nicht vorbereitet werden.");
        put("Video seçici bulunamadı.", "No video picker found.", "Keine Videoauswahl gefunden.");
        put("Video telefonda hazırlanıyor…", "Preparing video on device…", "Video wird auf dem Gerät vorbereitet…");
        put("Yanıt gönderilemedi.", "Could not send reply.", "Antwort konnte nicht gesendet werden.");
        put("Yanıtları profili görebilen herkes okuyabilir.", "Anyone who can view your profile can read replies.", "Jeder, der dein Profil sehen darf, kann Antworten lesen.");
        put("Yazılı Notlara Dön", "Back to Text Notes", "Zurück zu Textnotizen");
        put("Yazılı notlar yüklenmeden değişiklik yapılamaz.", "Cannot edit before text notes finish loading.", "Änderungen erst nach dem Laden der Textnotizen möglich.");
        put("Yazılı notların hesabına özel yedeklenir. Sesli notlar cihazda saklanır.", "Text notes are backed up to your account. Voice notes are stored on this device.", "Textnotizen werden in deinem Konto gesichert. Sprachnotizen bleiben auf dem Gerät.");
        put("Yeni Grup Oluştur", "Create New Group", "Neue Gruppe erstellen");
        put("Yeni Kurtarma Kodları Oluştur", "Generate New Recovery Codes", "Neue Wiederherstellungscodes erstellen");
        put("Yeni adrese doğrulama bağlantısı gönderildi. E-postandaki bağlantıyı onayla.", "Verification link sent to the new address. Confirm the link in your email.", "Bestätigungslink an die neue Adresse gesendet. Bestätige den Link in deiner E-Mail.");
        put("Yeni arkadaşlık isteği", "New friend request", "Neue Freundschaftsanfrage");
        put("Yeni arkadaşlık isteğin var.", "You have a new friend request.", "Du hast eine neue Freundschaftsanfrage.");
        put("Yeni e-posta adresine doğrulama bağlantısı gönderilecek.", "A verification link will be sent to your new email address.", "Ein Bestätigungslink wird an deine neue E-Mail-Adresse gesendet.");
        put("Yeni kaydı bitirdikten sonra sesli notu dinleyebilirsin.", "You can listen to the voice note after finishing the current recording.", "Du kannst die Sprachnotiz nach Abschluss der Aufnahme anhören.");
        put("Yeni kullanıcı adı", "New username", "Neuer Benutzername");
        put("Yeni mesaj isteğin var.", "You have a new message request.", "Du hast eine neue Nachrichtenanfrage.");
        put("Yeni şifre mevcut şifreyle aynı olamaz.", "New password cannot match current password.", "Neues Passwort darf nicht mit dem aktuellen übereinstimmen.");
        put("Yetki değişikliği", "Role change", "Rollenänderung");
        put("Yetkiyi Askıya Al", "Suspend Role", "Rolle aussetzen");
        put("Yetkiyi Etkinleştir", "Enable Role", "Rolle aktivieren");
        put("Yetkiyi Kaldır", "Remove Role", "Rolle entfernen");
        put("Yorumlar yükleniyor…", "Loading comments…", "Kommentare werden geladen…");
        put("YouTube’da aranıyor…", "Searching YouTube…", "Suche auf YouTube…");
        put("Yöneticilik alındı.", "Admin role removed.", "Admin-Rolle entzogen.");
        put("Yönetim", "Management", "Verwaltung");
        put("Yönetim Yetkisi", "Admin Access", "Admin-Zugriff");
        put("Yükleniyor ve hazırlanıyor…", "Loading and preparing…", "Wird geladen und vorbereitet…");
        // 'Yükleniyor...' with three ASCII periods maps to values using the single '…' character.
        // A source that already uses '…' would not match this row.
        put("Yükleniyor...", "Loading…", "Wird geladen…");
        put("Yıl / CC / Tip (örn. 2024 · Naked / 689 cc)", "Year / CC / Type (e.g. 2024 · Naked / 689 cc)", "Jahr / Hubraum / Typ (z. B. 2024 · Naked / 689 cc)");
        put("Zaten bu odadasın.", "You're already in this room.", "Du bist bereits in diesem Raum.");
        // The leading newline belongs to the key, so '\nBaşlangıç: ', '\nBitiş: ' and '\nGerekçe:
        // ' are distinct from their forms without it. Each value starts with the same newline, so
        // the line break survives translation.
        put("\nBaşlangıç: ", "\nStart: ", "\nStart: ");
        put("\nBitiş: ", "\nEnd: ", "\nEnde: ");
        put("\nGerekçe: ", "\nReason: ", "\nGrund: ");
        // Lower-case keys such as 'yazıyor…', 'sn' and 'şimdi' match only in lower case; a
        // capitalised source is a different string and misses.
        put("yazıyor…", "typing…", "schreibt…");
        put("Çalışma Modu", "Working Mode", "Arbeitsmodus");
        // 'Çek' becomes 'Take Photo' and 'Foto aufnehmen', a longer phrase than the single Turkish
        // word. Each row is a rendering chosen for the whole label.
        put("Çek", "Take Photo", "Foto aufnehmen");
        put("Çelik", "Steel", "Stahl");
        put("Çerçeve rengi", "Frame color", "Rahmenfarbe");
        put("Çocuk güvenliği bildirimin yetkili ekibe iletildi.", "Your child safety report was forwarded to the review team.", "Deine Kinderschutzmeldung wurde an das Prüfungsteam weitergeleitet.");
        put("Çocuk güvenliği ihlalinde hassas görseli yeniden yükleme; yalnızca gerekli açıklamayı yaz.", "Do not re-upload sensitive imagery for child safety cases; enter only the required details.", "Lade bei Kinderschutzfällen keine sensiblen Bilder erneut hoch; gib nur die nötigen Infos an.");
        // The number 112 appears in all three columns, while the country name in parentheses is
        // left out of the English and German values. The whole paragraph is one key, so a change
        // to any character of the source breaks the match.
        put("Çocuk güvenliği ihlallerini buradan bildirebilirsin. Yalnızca gerekli açıklamayı yaz; şüpheli materyali indirme veya paylaşma. Acil tehlikede yerel acil yardım birimine başvur (Türkiye: 112).", "Report child safety violations here. Enter only needed details; do not download or share suspicious material. In an emergency, contact local emergency services (112).", "Melde hier Kinderschutzverstöße. Gib nur nötige Angaben ein; lade kein verdächtiges Material herunter. Im Notfall wende dich an den Notruf (112).");
        put("Ölçümler için Yenile'ye bas.", "Tap Refresh for metrics.", "Tippe auf Aktualisieren für Messwerte.");
        put("Ölçümü Yenile", "Refresh Measurement", "Messung aktualisieren");
        put("Önce aktif görüşmeden ayrıl.", "Leave the active call first.", "Verlasse zuerst das aktive Gespräch.");
        put("Önce aktif görüşmenden ayrıl.", "Leave your active call first.", "Verlasse zuerst dein aktives Gespräch.");
        put("Önce devam eden grup görüşmenden ayrıl.", "Leave your ongoing group call first.", "Verlasse zuerst deinen laufenden Gruppenanruf.");
        put("Önce devam eden görüşmenden ayrıl.", "Leave your ongoing call first.", "Verlasse zuerst dein laufendes Gespräch.");
        put("Önce devam eden sesli görüşmenden ayrıl.", "Leave your ongoing voice call first.", "Verlasse zuerst dein laufendes Sprachgespräch.");
        put("Önce e-postanı doğrula.", "Verify your email first.", "Bestätige zuerst deine E-Mail.");
        put("Önce kaydı tamamla.", "Finish the recording first.", "Schließe zuerst die Aufnahme ab.");
        put("Önceki sesli sohbet kapanacak.", "The previous voice chat will close.", "Der vorherige Sprachchat wird geschlossen.");
        put("Önceki tüm kurtarma kodları geçersiz olacak.", "All previous recovery codes will be invalidated.", "Alle vorherigen Wiederherstellungscodes werden ungültig.");
        put("Önizleme oynatılamadı.", "Could not play preview.", "Vorschau konnte nicht abgespielt werden.");
        // Example placeholders are not literal translations: 'Örn. Beşiktaş Kuryeleri' becomes
        // 'e.g. City Riders'. The key must still be the exact Turkish placeholder.
        put("Örn. Beşiktaş Kuryeleri", "e.g. City Riders", "z. B. City Riders");
        put("Örn. Zümrüt Rider", "e.g. Emerald Rider", "z. B. Smaragd-Rider");
        put("Özel RiderPro çerçeve stilleri", "Custom RiderPro frame styles", "Eigene RiderPro-Rahmenstile");
        put("Özel Temalar", "Custom Themes", "Besondere Designs");
        put("Özel arama başlatılamadı: ", "Could not start private call: ", "Privatanruf konnte nicht gestartet werden: ");
        put("Özel çerçeveler", "Custom frames", "Besondere Rahmen");
        put("Üye gruptan çıkarıldı.", "Member removed from group.", "Mitglied aus der Gruppe entfernt.");
        put("Üye yönetici yapıldı.", "Member promoted to admin.", "Mitglied zum Admin ernannt.");
        put("Üyelik süresi", "Membership duration", "Mitgliedschaftsdauer");
        put("İki Aşamalı Doğrulamayı Kapat", "Turn Off Two-Factor Auth", "Zwei-Faktor-Auth deaktivieren");
        put("İki aşamalı doğrulama kapatıldı.", "Two-factor authentication turned off.", "Zwei-Faktor-Authentifizierung deaktiviert.");
        // 'en fazla 30 mesaj' is plain text in the key and the values, and this class reads no
        // count from it.
        put("İlgili önceki mesajları da ekle (şikâyet edilen mesaj dahil en fazla 30 mesaj)", "Include preceding messages (up to 30 messages including reported one)", "Vorherige Nachrichten beifügen (bis zu 30 inkl. gemeldeter Nachricht)");
        put("İncelemeyi Bırak", "Release Review", "Prüfung abgeben");
        put("İncelemeyi Üstlen", "Claim Review", "Prüfung übernehmen");
        // 'İptal', 'İptal Et' and 'İptal et' are three keys with the same result, 'Cancel' and
        // 'Abbrechen'. Each needs its own row because case and the second word make them different
        // strings.
        put("İptal", "Cancel", "Abbrechen");
        put("İptal Et", "Cancel", "Abbrechen");
        put("İptal et", "Cancel", "Abbrechen");
        put("İsimsiz arkadaş", "Unnamed friend", "Unbenannter Freund");
        put("İstek hakkı: ", "Request allowance: ", "Anfragenkontingent: ");
        put("İstek kabul edildi. Mesajlar'da görünecek.", "Request accepted. It will appear in Messages.", "Anfrage angenommen. Sie erscheint unter Nachrichten.");
        put("İstek reddedildi.", "Request declined.", "Anfrage abgelehnt.");
        put("İstekler yüklenemedi.", "Could not load requests.", "Anfragen konnten nicht geladen werden.");
        put("İstekler yükleniyor…", "Loading requests…", "Anfragen werden geladen…");
        // The range '(5–500 karakter)' uses an en dash and is copied into both values. The key
        // must match the source dash exactly.
        put("İtiraz gerekçesi (5–500 karakter)", "Appeal reason (5–500 characters)", "Einspruchsgrund (5–500 Zeichen)");
        put("İzlemek için dokun", "Tap to watch", "Zum Ansehen tippen");
        put("İçerik özeti: ", "Content summary: ", "Inhaltszusammenfassung: ");
        put("İşlem tamamlanamadı.", "Could not complete action.", "Aktion konnte nicht abgeschlossen werden.");
        put("İşlem tamamlanamadı: ", "Could not complete action: ", "Aktion konnte nicht abgeschlossen werden: ");
        put("İşlem tamamlandı.", "Action completed.", "Aktion abgeschlossen.");
        put("Şarja bağlanınca seçili moda dön", "Return to selected mode when charging", "Beim Laden zum gewählten Modus zurückkehren");
        // 'en az 15 dk' becomes '15 min' and '15 Min.'. The duration is text only and is not
        // checked here.
        put("Şarjda değilken en az 15 dk Boşta ve RiderChat testi yapıp karşılaştırabilirsin.", "Unplug the charger and run Idle and RiderChat tests for at least 15 min to compare.", "Trenne das Ladegerät und führe Leerlauf- und RiderChat-Tests mind. 15 Min. zum Vergleich aus.");
        put("Şarkı veya sanatçı adıyla ara.", "Search by song or artist name.", "Nach Titel oder Künstler suchen.");
        put("Şifre değiştirilemedi: ", "Could not change password: ", "Passwort konnte nicht geändert werden: ");
        put("Şifre doğrulanamadı: ", "Could not verify password: ", "Passwort konnte nicht geprüft werden: ");
        put("Şifren başarıyla değiştirildi.", "Password changed successfully.", "Passwort erfolgreich geändert.");
        put("Şifreni Doğrula", "Verify Your Password", "Passwort bestätigen");
        put("Şikâyet ve ilgili kanıtlar yalnızca yetkili ekibe iletilir. Şikâyet edilen kişiye kimliğin gösterilmez.", "Reports and evidence are sent only to the moderation team. Your identity is never shown to the reported user.", "Meldungen und Belege gehen nur an das Moderationsteam. Deine Identität bleibt für die gemeldete Person verborgen.");
        put("Şikâyeti Kabul Et", "Accept Report", "Meldung annehmen");
        put("Şikâyeti Reddet", "Dismiss Report", "Meldung ablehnen");
        put("Şikâyetin iletildi.", "Your report has been submitted.", "Deine Meldung wurde gesendet.");
        put("Şu anda çevrimiçi arkadaş yok.", "No friends online right now.", "Derzeit sind keine Freunde online.");
        // '…\nBeğeni', '\nBeğeni' and 'Beğeni' are three different keys. Their prefix characters
        // carry into the values unchanged, so translate('\nBeğeni', 'en') returns a newline
        // followed by 'Likes'.
        put("…\nBeğeni", "…\nLikes", "…\nLikes");
        put("↩ Yanıtla", "↩ Reply", "↩ Antworten");
        put("↳ Alıntıyı aç", "↳ Open quote", "↳ Zitat öffnen");
        put("① Tek gösterimlik", "① View once", "① Einmal ansehen");
        put("▶  Eklenecek ses kaydı · ", "▶  Voice clip to add · ", "▶  Sprachclip hinzufügen · ");
        // The heart, the two spaces and the ellipsis placeholder are kept in all three columns.
        // The separate key ' Toplam Beğeni' covers the suffix alone.
        put("♥  … Toplam Beğeni", "♥  … Total Likes", "♥  … Gesamt-Likes");
        // This key starts with the full-width '＋', not the ASCII '+' used in '+ Paylaş'. The two
        // are different code points, so each key matches only its own symbol, and each value keeps
        // the symbol it was given.
        put("＋ Fotoğraf Ekle", "＋ Add Photo", "＋ Foto hinzufügen");
        // '👁  0 görüntüleyen' matches only the zero-count text with two spaces after the eye. A
        // source with any other count misses; the suffix ' görüntüleyen' covers other counts when
        // it is looked up by itself.
        put("👁  0 görüntüleyen", "👁  0 viewers", "👁  0 Aufrufe");
        put("👁  Görüntüleyenler", "👁  Viewers", "👁  Aufrufe");
        // The dash before the newline is a placeholder kept in every column. The key matches only
        // while that dash is still present, not once a real number replaces it.
        put("👥  —\nArkadaş", "👥  —\nFriends", "👥  —\nFreunde");
        put("🟢  —\nÇevrimiçi", "🟢  —\nOnline", "🟢  —\nOnline");
        // The key ends with the percent sign, which stays last in both values. The figure itself
        // lies outside the key.
        put("Telefon pili: %", "Phone battery: %", "Telefonakku: %");
        put(" · Şarjda", " · Charging", " · Lädt");
        put(" · Şarjda değil", " · On battery", " · Akkubetrieb");
        put("Aktif test yok.", "No active test.", "Kein aktiver Test.");
        // 'maksimum 12' becomes 'max 12' and 'max. 12'. The number is text and is not enforced by
        // this class.
        put("Son ölçümler (maksimum 12)", "Recent measurements (max 12)", "Letzte Messungen (max. 12)");
        put("Henüz kayıt bulunmuyor.", "No records yet.", "Noch keine Einträge.");
        put("Beğeni", "Likes", "Likes");
        put(" (sınırlı liste)", " (limited list)", " (eingeschränkte Liste)");
        put(" Anlık Beğenisi", " Moment Likes", " Moment-Likes");
        put(" MB ayrılmış", " MB allocated", " MB zugewiesen");
        put(" Toplam Beğeni", " Total Likes", " Gesamt-Likes");
        put(" XP · Aktif gün: ", " XP · Active days: ", " XP · Aktive Tage: ");
        // The Turkish key expects an address in front of ' adresine'. The English and German
        // values begin with ' — ', so text placed in front reads as a separate item.
        put(" adresine gönderilen bağlantıyı aç.", " — open the link sent to this address.", " — öffne den an diese Adresse gesendeten Link.");
        put(" aktif Premium üyelerine özeldir.", " is exclusive to active Premium members.", " ist aktiven Premium-Mitgliedern vorbehalten.");
        put(" arkadaş listenden kaldırılacak.", " will be removed from your friends list.", " wird aus deiner Freundesliste entfernt.");
        // Time-unit suffixes are separate keys: ' dk kaldı', ' dk önce', ' sa kaldı' and ' sa
        // önce' give ' min left', ' min ago', ' hr left' and ' hr ago'. The bare ' kaldı' key
        // matches only when passed alone, never as the tail of these.
        put(" dk kaldı", " min left", " Min. übrig");
        put(" dk önce", " min ago", " vor Min.");
        put(" görüntüleyen", " viewers", " Aufrufe");
        put(" gün ", " d ", " T. ");
        put(" gün kaldı", " days left", " Tage übrig");
        put(" gün önce", " days ago", " vor Tagen");
        // Like other suffixes that expect a name in front of them, this key's values open with ' —
        // ' and end in a question.
        put(" için engel kaldırılsın mı?", " — unblock this user?", " — diesen Nutzer entsperren?");
        // ' için ses düzeyi' becomes just ' volume' and ' Lautstärke'. The Turkish postposition
        // has no separate counterpart in the values.
        put(" için ses düzeyi", " volume", " Lautstärke");
        put(" kaldı", " left", " übrig");
        // ' kişi  ▾' covers any count placed before it, and '20 kişi  ▾' is the only complete form
        // in the table. Both keep two spaces before the arrow.
        put(" kişi  ▾", " people  ▾", " Personen  ▾");
        put(" kişi görüşmede", " in call", " im Gespräch");
        put(" medya gösteriliyor.", " media shown.", " Medien angezeigt.");
        // The key ends with a colon and a newline, and both values keep that newline as their last
        // character.
        put(" odasına katıl:\n", " room:\n", " Raum beitreten:\n");
        put(" okunmamış mesaj", " unread messages", " ungelesene Nachrichten");
        put(" oy · Sonuçları gör", " votes · View results", " Stimmen · Ergebnisse ansehen");
        put(" paylaşımını beğendi", " liked your post", " gefällt dein Beitrag");
        put(" profilini aç", " open profile", " Profil öffnen");
        // This is one long suffix key. The German value wraps the whole clause in 'kann … nicht
        // mehr', so the result is a complete predicate for whatever subject stands before it.
        put(" profilini göremeyecek ve sana özel mesaj, arama veya arkadaşlık isteği gönderemeyecek.", " will no longer see your profile or send you DMs, calls, or friend requests.", " kann dein Profil nicht mehr sehen und dir keine Nachrichten, Anrufe oder Freundschaftsanfragen senden.");
        put(" sa kaldı", " hr left", " Std. übrig");
        put(" sa önce", " hr ago", " vor Std.");
        put(" sana arkadaşlık isteği gönderdi.", " sent you a friend request.", " hat dir eine Freundschaftsanfrage gesendet.");
        // These two keys differ only in the final period. Each needs its own row because a missing
        // or extra period changes the string.
        put(" tarafından gruptan çıkarıldın", " removed you from the group", " hat dich aus der Gruppe entfernt");
        put(" tarafından gruptan çıkarıldın.", " removed you from the group.", " hat dich aus der Gruppe entfernt.");
        put(" tema. Neon için basılı tut.", " theme. Long-press for Neon.", " Design. Gedrückt halten für Neon.");
        put(" tepkisi bırak", " react", " reagieren");
        put(" testi başladı. Ölçüm arka planda pil tüketen bir zamanlayıcı çalıştırmaz.", " test started. Measurement runs no background battery-draining timer.", " Test gestartet. Messung nutzt keinen stromfressenden Hintergrund-Timer.");
        put(" yorum yaptı", " commented", " hat kommentiert");
        // ' yönetici' and ' üye' are bare suffixes with a leading space and plural values
        // ('admins', 'members'). ' üye · ' with a trailing separator is a separate row.
        put(" yönetici", " admins", " Admins");
        put(" · Askıda", " · Suspended", " · Ausgesetzt");
        put(" · Ayrıntılar için basılı tut", " · Long-press for details", " · Gedrückt halten für Details");
        put(" · Bitiş modu farklı", " · Different end mode", " · Anderer Endmodus");
        put(" · Bitiş: ", " · Ends: ", " · Ende: ");
        put(" · Kazanıldı", " · Earned", " · Verdient");
        put(" · Oynatmak için dokun", " · Tap to play", " · Tippen zum Abspielen");
        put(" · Profil bölümünden değiştirilebilir.", " · Can be changed from Profile.", " · Änderbar im Profil.");
        put(" · Rider Modu (başlangıç)", " · Rider Mode (start)", " · Rider-Modus (Start)");
        put(" · Süre doldu", " · Expired", " · Abgelaufen");
        put(" · Süresiz", " · Indefinite", " · Unbegrenzt");
        put(" · Çevrimdışı", " · Offline", " · Offline");
        put(" · Çevrimiçi", " · Online", " · Online");
        put(" üye", " members", " Mitglieder");
        put(" üye · ", " members · ", " Mitglieder · ");
        // This key is a format pattern with two %.5f placeholders. translate matches the pattern
        // text before any formatting, so once numbers are filled in the string no longer matches.
        // Both values keep the placeholders in the same order. Formatting the English value with
        // 41.0 and 29.0 in a locale with a period decimal separator gives '41.00000, 29.00000 ·
        // Selected point'.
        put("%.5f, %.5f · Seçili nokta", "%.5f, %.5f · Selected point", "%.5f, %.5f · Ausgewählter Punkt");
        put("+ Fotoğraf", "+ Photo", "+ Foto");
        put(". Fotoğraf", ". Photo", ". Foto");
        put(". seçenek", ". option", ". Option");
        // '/3 (en fazla üç).' and '/8 fotoğraf · ' are suffixes starting with a slash. The number
        // before the slash is outside the key.
        put("/3 (en fazla üç).", "/3 (max three).", "/3 (max. drei).");
        put("/3 · Moderatör ", "/3 · Moderator ", "/3 · Moderator ");
        put("/8 fotoğraf · ", "/8 photos · ", "/8 Fotos · ");
        // 'ACİL · ' uses the Turkish dotted capital İ. A source produced with String.toUpperCase
        // under a non-Turkish locale would contain a plain 'I' and would not match this key.
        put("ACİL · ", "URGENT · ", "DRINGEND · ");
        put("Aktif Cezalar · Kaldır", "Active Penalties · Lift", "Aktive Strafen · Aufheben");
        put("Aktif Premium · Nadirlik henüz belirlenmedi", "Active Premium · Rarity not set yet", "Aktives Premium · Seltenheit noch offen");
        put("Aktif cezanız nedeniyle bu işlemi yapamazsınız.", "You cannot perform this action due to an active penalty.", "Wegen einer aktiven Strafe nicht möglich.");
        put("Aktif test bulunamadı.", "No active test found.", "Kein aktiver Test gefunden.");
        put("Anlık izle", "Watch moment", "Moment ansehen");
        put("Arama cevaplandı · bağlantı doğrulanamadı", "Call answered · connection unverified", "Anruf angenommen · Verbindung unbestätigt");
        put("Arama kaydı", "Call log", "Anrufprotokoll");
        put("Arama sonlandı", "Call ended", "Anruf beendet");
        put("Arama yasağı", "Call ban", "Anrufsperre");
        put("Aranıyor…", "Calling…", "Rufe an…");
        put("Araç bilgisi", "Vehicle info", "Fahrzeuginfo");
        put("Arkadaşlıktan çıkar", "Remove friend", "Freund entfernen");
        put("Audius bağlantısı başarısız: ", "Audius connection failed: ", "Audius-Verbindung fehlgeschlagen: ");
        put("Audius yanıtı okunamadı.", "Could not read Audius response.", "Audius-Antwort unlesbar.");
        put("Audius’ta eşleşen parça bulunamadı.", "No matching track found on Audius.", "Kein passender Titel auf Audius gefunden.");
        put("Az önce", "Just now", "Gerade eben");
        put("Açılıyor…", "Opening…", "Wird geöffnet…");
        put("Bağlandı", "Connected", "Verbunden");
        put("Bağlantı kurulamadı", "Connection failed", "Verbindung fehlgeschlagen");
        put("Bağlanılıyor…", "Connecting…", "Verbindung wird hergestellt…");
        put("Bağlanıyor / kesildi", "Connecting / disconnected", "Verbinde / getrennt");
        put("Bağlı · Sen", "Connected · You", "Verbunden · Du");
        put("Başka emoji seç", "Choose another emoji", "Anderes Emoji wählen");
        put("Başlangıç: ", "Start: ", "Start: ");
        put("Başlat", "Start", "Starten");
        put("Beğeniyi kaldır", "Unlike", "Like entfernen");
        put("Bir kez görüntülendi", "Viewed once", "Einmal angesehen");
        put("Bitiş: ", "End: ", "Ende: ");
        put("Biyografi eklemek için dokun…", "Tap to add a bio…", "Tippen, um Biografie hinzuzufügen…");
        put("Boşta", "Idle", "Leerlauf");
        // The key ends with ': ', and the remaining count is not part of it, so only the bare
        // label translates.
        put("Bu ay kalan hediye hakkın: ", "Gift allowance left this month: ", "Verbleibende Geschenke diesen Monat: ");
        put("Bu geçmiş kaydı silinsin mi?", "Delete this history entry?", "Diesen Verlaufseintrag löschen?");
        put("Bu grup için henüz açıklama veya kural eklenmedi.", "No description or rules added for this group yet.", "Noch keine Beschreibung oder Regeln für diese Gruppe.");
        put("Bu hesap devre dışı bırakılmış.", "This account has been disabled.", "Dieses Konto wurde deaktiviert.");
        put("Bu odanın sohbetine erişim iznin yok.", "You don't have access to this room's chat.", "Du hast keinen Zugriff auf den Chat dieses Raums.");
        put("Bu sohbette henüz medya bulunamadı.", "No media found in this chat yet.", "Noch keine Medien in diesem Chat gefunden.");
        put("Cevapsız görüntülü arama", "Missed video call", "Verpasster Videoanruf");
        put("Cevaptan bitişe: ", "Answer to end: ", "Antwort bis Ende: ");
        put("Ceza Geçmişi", "Penalty History", "Strafenverlauf");
        put("Ceza kaydı yok.", "No penalty records.", "Keine Strafeinträge.");
        put("Ceza süresi doldu.", "Penalty expired.", "Strafe abgelaufen.");
        put("Ceza süresi: ", "Penalty duration: ", "Strafdauer: ");
        put("Dinle veya profile ekle. Kullanım izni sunucuda doğrulanır.", "Listen or add to profile. Usage is verified on the server.", "Anhören oder zum Profil hinzufügen. Berechtigung wird serverseitig geprüft.");
        put("Diğer", "Other", "Sonstiges");
        put("E-posta adresini değiştir", "Change email address", "E-Mail-Adresse ändern");
        put("Engellenen kişi yok.", "No blocked users.", "Keine blockierten Nutzer.");
        put("Eşleşen oda yok.", "No matching rooms.", "Keine passenden Räume.");
        put("FHD · Açmak için dokun", "FHD · Tap to open", "FHD · Tippen zum Öffnen");
        put("Fotoğraf Anlığı", "Photo Moment", "Foto-Moment");
        put("Fotoğraf ekle", "Add photo", "Foto hinzufügen");
        put("Fotoğraf · ", "Photo · ", "Foto · ");
        put("Fotoğraf · Açmak için dokun", "Photo · Tap to open", "Foto · Tippen zum Öffnen");
        put("Fotoğrafı değiştir", "Change photo", "Foto ändern");
        put("Galeri fotoğrafı ", "Gallery photo ", "Galeriefoto ");
        put("Garajı", "Garage", "Garage");
        put("Gerekçe: ", "Reason: ", "Grund: ");
        put("Geçerli bir e-posta adresi gir.", "Enter a valid email address.", "Gib eine gültige E-Mail-Adresse ein.");
        // The rule of at least one minute off the charger appears only as text in all three
        // columns; this class does not check any measurement.
        put("Geçerli sonuç yok. Şarjsız, aynı oturumda ve en az 1 dakika ölçüm yap.", "No valid result. Measure off-charger in the same session for at least 1 minute.", "Kein gültiges Ergebnis. Miss ohne Ladegerät mindestens 1 Minute in derselben Sitzung.");
        put("Geçersiz ölçüm türü.", "Invalid measurement type.", "Ungültiger Messungstyp.");
        put("Gruba Katıl", "Join Group", "Gruppe beitreten");
        put("Grubu Aç", "Open Group", "Gruppe öffnen");
        put("Grup ayrıntıları", "Group details", "Gruppendetails");
        put("Grup güncellendi", "Group updated", "Gruppe aktualisiert");
        put("Grup keşfi: ", "Group discovery: ", "Gruppensuche: ");
        put("Gönderdiğin oda daveti", "Room invite you sent", "Gesendete Raumeinladung");
        put("Görüntülü arama", "Video call", "Videoanruf");
        put("Görüntülü aranıyor…", "Video calling…", "Videoanruf läuft…");
        put("Görüntülü görüşme", "Video call", "Videogespräch");
        put("Görüşme daveti gönderilemedi.", "Could not send call invite.", "Anrufeinladung konnte nicht gesendet werden.");
        put("Görüşme süresi: ", "Call duration: ", "Gesprächsdauer: ");
        put("Görüşme sürüyor", "Call in progress", "Gespräch läuft");
        put("Görüşmede", "In call", "Im Gespräch");
        put("Güç Tasarrufu", "Power Saver", "Energiesparmodus");
        put("HD · Açmak için dokun", "HD · Tap to open", "HD · Tippen zum Öffnen");
        put("Hediye kodu için aktif Premium üyeliği gerekli.", "An active Premium membership is required for gift codes.", "Für Geschenkcodes ist eine aktive Premium-Mitgliedschaft nötig.");
        put("Henüz anlık beğenisi yok.", "No moment likes yet.", "Noch keine Moment-Likes.");
        put("Henüz beğeni yok", "No likes yet", "Noch keine Likes");
        put("Henüz bir gruba üye değilsin.", "You're not in any group yet.", "Du bist noch in keiner Gruppe.");
        put("Henüz bir paylaşımın yok.", "You have no posts yet.", "Du hast noch keine Beiträge.");
        put("Henüz biyografi eklenmedi.", "No bio added yet.", "Noch keine Biografie hinzugefügt.");
        put("Henüz eşlenmedi", "Not paired yet", "Noch nicht verknüpft");
        put("Henüz grup biyografisi eklenmedi.", "No group bio added yet.", "Noch keine Gruppenbiografie hinzugefügt.");
        put("Henüz kural eklenmedi", "No rules added yet", "Noch keine Regeln hinzugefügt");
        put("Henüz mesaj yok. Yeni mesaj oluşturabilirsin.", "No messages yet. Start a new message.", "Noch keine Nachrichten. Schreib die erste.");
        put("Henüz oda yok.", "No rooms yet.", "Noch keine Räume.");
        // Keys ending in a newline, such as this one and the two measurement warnings further
        // down, keep that newline as the last character of every value.
        put("Henüz yeterli veri yok.\n", "Not enough data yet.\n", "Noch nicht genug Daten.\n");
        put("Hesabını kullanabilmek için ", "To use your account, ", "Um dein Konto zu nutzen, ");
        put("Hesap uzaklaştırma", "Account suspension", "Kontosperrung");
        put("IPv4 adresi bulunamadı: ", "IPv4 address not found: ", "IPv4-Adresse nicht gefunden: ");
        put("Kadro alınamadı.", "Could not load roster.", "Liste konnte nicht geladen werden.");
        put("Kalan:", "Left:", "Übrig:");
        put("Kaldırmak için dokun", "Tap to remove", "Tippen zum Entfernen");
        put("Kalıcı hesap yasağı", "Permanent account ban", "Dauerhafte Kontosperre");
        put("Kanıt yok.", "No evidence.", "Kein Beleg.");
        // This key ends with 'İstek hakkı: ' after a full sentence, and 'İstek hakkı: ' also
        // exists as its own key. This row gives 'Requests left: ' and the short key gives 'Request
        // allowance: ', so the wording depends on which key matches.
        put("Karşı taraf kabul ederse sohbetiniz açılacak. İstek hakkı: ", "Your chat will open if accepted. Requests left: ", "Der Chat öffnet bei Annahme. Anfragen übrig: ");
        put("Katılma İsteği Gönder", "Send Join Request", "Beitrittsanfrage senden");
        put("Kayda başlamak için mikrofona basılı tut.", "Hold microphone to start recording.", "Mikrofon gedrückt halten zum Aufnehmen.");
        // 'Kayıt tamamlanamadı.' is rendered as 'Could not complete registration.', while 'Kayıt
        // tamamlanamadı. Tekrar dene.' is rendered as a recording failure. The lookup has no
        // context, so every caller passing the short form gets the registration wording.
        put("Kayıt tamamlanamadı.", "Could not complete registration.", "Registrierung konnte nicht abgeschlossen werden.");
        put("Keşfet akışı henüz boş. İlk paylaşımı sen yap!", "Explore feed is empty. Share the first post!", "Entdecken ist noch leer. Teile den ersten Beitrag!");
        put("Kod oluşturulamadı.", "Could not generate code.", "Code konnte nicht erstellt werden.");
        put("Konuşma ve müzik sesini aç", "Unmute voice & music", "Sprache & Musik einschalten");
        put("Konuşma ve müzik sesini kapat", "Mute voice & music", "Sprache & Musik stummschalten");
        put("Konuşuyor", "Speaking", "Spricht");
        put("Kullanıcı", "User", "Benutzer");
        put("Kullanıcı adı yükleniyor…", "Loading username…", "Benutzername wird geladen…");
        put("Kullanıcı adı: ", "Username: ", "Benutzername: ");
        put("Kurucu hesabına özel", "Founder account only", "Nur für Gründerkonto");
        put("Kuyruk alınamadı veya yükleniyor…", "Queue unavailable or loading…", "Warteschlange lädt oder nicht verfügbar…");
        put("Kuyruk boş", "Queue empty", "Warteschlange leer");
        put("Kuyruk boş.", "Queue is empty.", "Warteschlange ist leer.");
        put("Kuyruğa eklemek için parçaya dokun.", "Tap a track to add to queue.", "Tippe auf einen Titel für die Warteschlange.");
        put("Liste alınamadı.", "Could not load list.", "Liste konnte nicht geladen werden.");
        put("Liste yüklenemedi.", "Could not load list.", "Liste konnte nicht geladen werden.");
        put("LiveKit bağlantısı kurulamadı", "LiveKit connection failed", "LiveKit-Verbindung fehlgeschlagen");
        put("LiveKit bağlantısı: ", "LiveKit connection: ", "LiveKit-Verbindung: ");
        put("Marka, model ve fotoğraf ekle", "Add make, model, and photo", "Marke, Modell und Foto hinzufügen");
        put("Mesaj gönderilemedi. Oda sohbeti iznini kontrol et.", "Could not send message. Check room chat permission.", "Nachricht nicht gesendet. Raumchat-Rechte prüfen.");
        put("Mesaj gönderilemedi. Tekrar dene.", "Could not send message. Try again.", "Nachricht nicht gesendet. Erneut versuchen.");
        // The key ends with an opening parenthesis, and the text that closes it is not part of the
        // key.
        put("Mesaj işlemi tamamlanamadı (", "Message action failed (", "Nachrichtenaktion fehlgeschlagen (");
        put("Mesajlar alınamadı. Bağlantını kontrol et.", "Could not load messages. Check your connection.", "Nachrichten nicht geladen. Verbindung prüfen.");
        put("Mesajlar yükleniyor…", "Loading messages…", "Nachrichten werden geladen…");
        put("Mesajlar, okunmamış mesaj var", "Messages, unread messages", "Nachrichten, ungelesene Nachrichten");
        put("Mesajlaşma yasağı", "Messaging ban", "Nachrichtensperre");
        put("Mikrofon açık", "Mic on", "Mikrofon an");
        put("Mikrofon hatası", "Microphone error", "Mikrofonfehler");
        put("Mikrofon kapalı", "Mic off", "Mikrofon aus");
        put("Mikrofon okunamadı: ", "Could not read microphone: ", "Mikrofon nicht lesbar: ");
        // The key contains a newline between the two words, and both values keep one at the same
        // spot ('Mic\nOn', 'Mikrofon\nAn').
        put("Mikrofon\nAç", "Mic\nOn", "Mikrofon\nAn");
        put("Müzik eklenmemiş", "No music added", "Keine Musik hinzugefügt");
        put("Müziği aç", "Turn music on", "Musik an");
        put("Müziği kapat", "Turn music off", "Musik aus");
        put("Ortak arkadaşlar · ", "Mutual friends · ", "Gemeinsame Freunde · ");
        put("Parça oynatılamadı.", "Could not play track.", "Titel konnte nicht abgespielt werden.");
        put("Parçalar bulundu ancak erişim koşulları uygun değil.", "Tracks found, but access conditions prevent playback.", "Titel gefunden, aber Zugriff nicht möglich.");
        put("Paylaşım", "Post", "Beitrag");
        put("Premium · Müzik seç", "Premium · Choose music", "Premium · Musik wählen");
        put("Premium üyelik gerekli", "Premium membership required", "Premium-Mitgliedschaft erforderlich");
        put("Profil fotoğrafı", "Profile photo", "Profilbild");
        put("Profili beğen", "Like profile", "Profil liken");
        put("Resmî uyarı", "Official warning", "Offizielle Verwarnung");
        // The figure '3 günlük' sits inside the key, so this row matches only that gift length.
        // The values keep it as '3-day' and '3-Tage', followed by the same trailing ': '.
        put("RiderChat 3 günlük Premium hediyen: ", "Your RiderChat 3-day Premium gift: ", "Dein 3-Tage-RiderChat-Premium-Geschenk: ");
        put("RiderChat sesli görüşme · ", "RiderChat voice call · ", "RiderChat-Sprachanruf · ");
        put("Sabitlemeyi Kaldır", "Unpin", "Fixierung aufheben");
        put("Ses açık", "Audio on", "Ton an");
        put("Ses hatası: ", "Audio error: ", "Audiofehler: ");
        put("Ses odasına bağlanılıyor…", "Connecting to voice room…", "Verbinde mit Sprachraum…");
        // 'Sesi Aç' and 'Sesi aç' both give 'Unmute' and 'Ton an', and 'Sessize Almayı Kaldır'
        // also gives 'Unmute' in English. Distinct Turkish keys may share one English value
        // without affecting each other.
        put("Sesi Aç", "Unmute", "Ton an");
        put("Sesi aç", "Unmute", "Ton an");
        put("Sesli biyografi", "Voice bio", "Sprachbiografie");
        put("Sesli görüşme", "Voice call", "Sprachanruf");
        put("Sesli mesaj için mikrofon izni gerekli.", "Microphone permission is required for voice messages.", "Für Sprachnachrichten ist die Mikrofonberechtigung nötig.");
        put("Sesli mesaj kaydetmek için mikrofona basılı tut.", "Hold microphone to record a voice message.", "Mikrofon gedrückt halten für Sprachnachricht.");
        put("Sesli oda yasağı", "Voice room ban", "Sprachraumsperre");
        put("Sessize Almayı Kaldır", "Unmute", "Stummschaltung aufheben");
        put("Seviye", "Level", "Level");
        put("Silme işlemini tamamla", "Complete deletion", "Löschung abschließen");
        put("Sohbeti başlat", "Start chat", "Chat starten");
        put("Sohbetler yüklenemedi.", "Could not load chats.", "Chats konnten nicht geladen werden.");
        put("Sohbetler yükleniyor…", "Loading chats…", "Chats werden geladen…");
        put("Sunucu Yanıt Vermiyor", "Server Not Responding", "Server antwortet nicht");
        put("Sunucu hatası: ", "Server error: ", "Serverfehler: ");
        // This sentence and the later key prefixed with 'SERVER_DOWN:' are separate rows with
        // different wording. Only the prefixed row carries the token.
        put("Sunucu şu an yanıt vermiyor, birkaç saniye sonra otomatik tekrar denenecek.", "Server is not responding; retrying automatically in a few seconds.", "Server antwortet nicht; automatischer Neuversuch in wenigen Sekunden.");
        put("Sunucuya ulaşılamadı.", "Could not reach server.", "Server nicht erreichbar.");
        put("Süresiz yasak", "Permanent ban", "Dauerhafte Sperre");
        put("Tek seçim", "Single choice", "Einzelauswahl");
        put("Telefon toplam tüketimi: ", "Total phone drain: ", "Gesamtverbrauch Telefon: ");
        put("Telefon çağrısı · Mikrofon ve ses kapalı", "Phone call · Mic & audio muted", "Telefonat · Mikrofon & Ton stumm");
        put("Telefonun pil ölçümü okunamadı.", "Could not read device battery metrics.", "Akkumesswerte konnten nicht gelesen werden.");
        // 'TÜM' in capitals is part of the key, and the values carry the same emphasis as 'ALL'
        // and 'ALLE'.
        put("TÜM genel sohbet mesajları", "ALL global chat messages", "ALLE globalen Chatnachrichten");
        put("Tüm geçmiş temizlensin mi?", "Clear all history?", "Gesamten Verlauf löschen?");
        put("Uyarıyı Okudum", "I Read the Warning", "Verwarnung gelesen");
        put("Veri ölçümü yok", "No data usage", "Keine Datenmessung");
        put("Video Anlığı", "Video Moment", "Video-Moment");
        put("Video · Oynatmak için dokun", "Video · Tap to play", "Video · Tippen zum Abspielen");
        put("Videoyu bir kez görüntüle", "View video once", "Video einmal ansehen");
        put("Yanıt gönderildi", "Reply sent", "Antwort gesendet");
        put("Yanıt gönderilemedi. Sohbeti aç.", "Could not send reply. Open chat.", "Antwort nicht gesendet. Chat öffnen.");
        put("Yetki kaydı yok.", "No role records.", "Keine Rolleneinträge.");
        put("Yönetici", "Admin", "Admin");
        put("Yönetim cezası", "Moderation penalty", "Moderationsstrafe");
        put("Yönetim tarafından bir uyarı aldınız.", "You received a warning from moderation.", "Du hast eine Verwarnung von der Moderation erhalten.");
        put("Yönetim uyarısı", "Moderation warning", "Moderationsverwarnung");
        put("Yüksek · ", "High · ", "Hoch · ");
        put("\nBeğeni", "\nLikes", "\nLikes");
        // Each key in this run starts with a newline, and each value begins with the same newline,
        // so every translated line still starts on a line of its own.
        put("\nCihazda kullanılabilir RAM: ", "\nAvailable device RAM: ", "\nVerfügbarer Geräte-RAM: ");
        put("\nJava bellek sınırı: ", "\nJava memory limit: ", "\nJava-Speicherlimit: ");
        put("\nKarşılaştırma yalnızca benzer koşullarda anlamlıdır.", "\nComparison is only meaningful under similar conditions.", "\nVergleich ist nur unter ähnlichen Bedingungen sinnvoll.");
        put("\nMüzik paneli: ", "\nMusic panel: ", "\nMusik-Panel: ");
        put("\nNot: PSS yaklaşık RAM ölçüsüdür; CPU süresi yüzde değildir.", "\nNote: PSS is approx. RAM; CPU time is not a percentage.", "\nHinweis: PSS ist ca. RAM; CPU-Zeit ist kein Prozentwert.");
        put("\nOda şifresi: ", "\nRoom password: ", "\nRaumpasswort: ");
        put("\nRNNoise ve ağ baytları bu panelde henüz ayrı ölçülmüyor.", "\nRNNoise and network bytes are not measured separately here yet.", "\nRNNoise und Netzwerk-Bytes werden hier noch nicht getrennt erfasst.");
        put("\nSes odası: ", "\nVoice room: ", "\nSprachraum: ");
        put("\nUygulamanın birikmiş CPU süresi: ", "\nCumulative app CPU time: ", "\nKumulierte App-CPU-Zeit: ");
        // 'sn' matches only as the whole input and has no effect on other strings that contain
        // those two letters.
        put("sn", "sec", "Sek.");
        put("son 1 saatin genel sohbet mesajları", "global chat messages from the last 1 hour", "globale Chatnachrichten der letzten Stunde");
        put("Çalınabilir parça bulunamadı.", "No playable tracks found.", "Keine abspielbaren Titel gefunden.");
        // 'Çevrimdışı (', 'Çevrimiçi (' and 'Çevrimiçi Arkadaşlar (' end with an opening
        // parenthesis. The count and closing parenthesis are outside each key.
        put("Çevrimdışı (", "Offline (", "Offline (");
        put("Çevrimiçi (", "Online (", "Online (");
        put("Çevrimiçi Arkadaşlar (", "Online Friends (", "Online-Freunde (");
        put("Çok fazla deneme yapıldı. Biraz bekleyip tekrar dene.", "Too many attempts. Wait a moment and try again.", "Zu viele Versuche. Kurz warten und erneut versuchen.");
        put("Çoklu seçim", "Multiple choice", "Mehrfachauswahl");
        put("Ölçüm geçmişi kaydedilemedi.", "Could not save measurement history.", "Messverlauf konnte nicht gespeichert werden.");
        put("Ölçüm kaydedildi: ", "Measurement saved: ", "Messung gespeichert: ");
        put("Önce aktif testi bitir.", "Finish the active test first.", "Beende zuerst den aktiven Test.");
        // Both this key and the charger warning further down end with a newline that the values
        // keep, so text that follows still starts on a new line after translation.
        put("Önceki ölçüm telefon yeniden başladığı için iptal edildi.\n", "Previous measurement canceled because the phone restarted.\n", "Vorherige Messung wegen Neustart abgebrochen.\n");
        // The key ends with a comma and a space, and both values end the same way, so anything
        // appended stays separated.
        put("Özel mesaj, ", "Direct message, ", "Direktnachricht, ");
        put("Ücretsiz tema", "Free theme", "Kostenloses Design");
        put("Üye", "Member", "Mitglied");
        put("İletildi", "Delivered", "Zugestellt");
        put("İnceleyen: ", "Reviewer: ", "Prüfer: ");
        put("İnternet Bağlantısı Yok", "No Internet Connection", "Keine Internetverbindung");
        put("İnternet bağlantını kontrol et ve tekrar dene.", "Check your internet connection and try again.", "Prüfe deine Internetverbindung und versuche es erneut.");
        put("İtiraz kaydın yok.", "No appeal records.", "Keine Einsprüche.");
        put("İtirazı Kabul Et · Cezayı Kaldır", "Accept Appeal · Lift Penalty", "Einspruch annehmen · Strafe aufheben");
        put("İtirazı Reddet", "Reject Appeal", "Einspruch ablehnen");
        put("İşlem kaydı yok.", "No action records.", "Keine Aktionseinträge.");
        put("Şarj cihazını çıkarıp tekrar dene.", "Unplug the charger and try again.", "Ladegerät trennen und erneut versuchen.");
        put("Şarja takıldı: bu ölçüm kaydedilemez.\n", "Plugged into charger: this measurement cannot be saved.\n", "Am Ladegerät: Diese Messung kann nicht gespeichert werden.\n");
        put("Şikâyet kaydın yok.", "No report records.", "Keine Meldungen.");
        put("Şikâyet yok.", "No reports.", "Keine Meldungen.");
        put("şimdi", "now", "jetzt");
        // Emoji in keys are compared char by char like any other characters. An emoji typed with a
        // different presentation sequence would be a different string and miss.
        put("❤️  Beğenildi", "❤️  Liked", "❤️  Gefällt mir");
        put("🤍  Beğen", "🤍  Like", "🤍  Liken");
        put("5 koleksiyona kadar kaydet ve tek dokunuşla uygula.", "Save up to 5 collections and apply with one tap.", "Bis zu 5 Sammlungen speichern und mit einem Tippen anwenden.");
        put("Ahize", "Earpiece", "Hörer");
        put("Anlık fotoğrafı", "Moment photo", "Moment-Foto");
        put("Anlıklarım", "My Moments", "Meine Momente");
        put("Arama seçenekleri", "Call options", "Anrufoptionen");
        put("Arkadaş olmayan kullanıcı", "Non-friend user", "Nicht-Freund");
        put("Arkadaşlar yükleniyor…", "Loading friends…", "Freunde werden geladen…");
        put("Bu arkadaş görüşmede veya daveti bekliyor.", "This friend is in the call or pending an invite.", "Dieser Freund ist im Gespräch oder hat eine offene Einladung.");
        put("Bu hesabın zaten bir kullanıcı adı var.", "This account already has a username.", "Dieses Konto hat bereits einen Benutzernamen.");
        put("Bu kullanıcı adı başka birine ait.", "This username belongs to someone else.", "Dieser Benutzername ist bereits vergeben.");
        put("Bu özellik yalnızca aktif Premium üyeler için kullanılabilir.", "This feature is only available to active Premium members.", "Diese Funktion steht nur aktiven Premium-Mitgliedern zur Verfügung.");
        put("Dinlemek istediğin parçayı ara.", "Search for a track to listen to.", "Suche nach einem Titel zum Anhören.");
        put("Durum servisine erişilemedi. Tekrar dene.", "Could not reach status service. Try again.", "Statusdienst nicht erreichbar. Erneut versuchen.");
        put("Fotoğraf açılamadı veya durum kaldırıldı.", "Could not open photo or status was removed.", "Foto nicht geöffnet oder Status wurde entfernt.");
        put("Fotoğraf boyutu çok büyük.", "Photo size is too large.", "Fotogröße ist zu groß.");
        put("Fotoğraf sıkıştırılamadı.", "Could not compress photo.", "Foto konnte nicht komprimiert werden.");
        put("Fotoğraf önizlemesi çok büyük.", "Photo preview is too large.", "Fotovorschau ist zu groß.");
        put("Fotoğrafı basılı tutup istediğin sıraya sürükle.", "Long-press and drag photo to reorder.", "Foto gedrückt halten und zum Sortieren ziehen.");
        put("Gelen görüntülü arama", "Incoming video call", "Eingehender Videoanruf");
        put("Geri dön", "Go back", "Zurück");
        put("Görüldü bilgisini paylaş", "Share read receipts", "Lesebestätigungen teilen");
        put("Görüşme artık açık değil.", "Call is no longer active.", "Gespräch ist nicht mehr aktiv.");
        put("Görüşme dolu veya davetler bekliyor.", "Call is full or invites are pending.", "Gespräch ist voll oder Einladungen stehen aus.");
        put("Görüşmeye tekrar katıl", "Rejoin call", "Gespräch erneut beitreten");
        put("Henüz fotoğraf eklenmemiş.", "No photos added yet.", "Noch keine Fotos hinzugefügt.");
        put("Henüz kayıtlı koleksiyon yok.", "No saved collections yet.", "Noch keine gespeicherten Sammlungen.");
        put("Herkes için bitir", "End for everyone", "Für alle beenden");
        put("Hoparlör", "Speaker", "Lautsprecher");
        put("Kapak fotoğrafını büyüt", "Enlarge cover photo", "Titelbild vergrößern");
        put("Kayıt gönderilemedi.", "Could not send recording.", "Aufnahme konnte nicht gesendet werden.");
        put("Kayıt kilitlendi. Bitir düğmesine dokunarak kaydı tamamla.", "Recording locked. Tap Finish to complete.", "Aufnahme gesperrt. Zum Beenden auf Fertig tippen.");
        put("Klasör oluşturulamadı", "Could not create folder", "Ordner konnte nicht erstellt werden");
        put("LiveKit adresi veya token geçersiz", "Invalid LiveKit URL or token", "Ungültige LiveKit-Adresse oder Token");
        put("Medya bu cihazda bulunamadı.", "Media not found on this device.", "Medien auf diesem Gerät nicht gefunden.");
        put("Mesaj gönder", "Send message", "Nachricht senden");
        put("Mikrofon başlatılamadı", "Could not start microphone", "Mikrofon konnte nicht gestartet werden");
        put("Mikrofon durumu değiştirilemedi", "Could not change microphone state", "Mikrofonstatus konnte nicht geändert werden");
        put("Mikrofon kapatılamadı", "Could not mute microphone", "Mikrofon konnte nicht stummgeschaltet werden");
        put("Mikrofon kayıt durumuna geçemedi", "Microphone could not enter recording state", "Mikrofon konnte Aufnahmestatus nicht starten");
        // The 'NET_OFFLINE:' token before the colon is identical in all three columns, as is
        // 'SERVER_DOWN:' in the related key. The token therefore survives translation unchanged,
        // and only the text after it changes language.
        put("NET_OFFLINE:İnternet bağlantını kontrol et.", "NET_OFFLINE:Check your internet connection.", "NET_OFFLINE:Prüfe deine Internetverbindung.");
        put("Oda işlemi tamamlanamadı.", "Could not complete room action.", "Raumaktion konnte nicht abgeschlossen werden.");
        put("Oda seçenekleri", "Room options", "Raumoptionen");
        put("Oracle yanıtı boş.", "Empty Oracle response.", "Leere Oracle-Antwort.");
        put("Oturum bulunamadı.", "Session not found.", "Sitzung nicht gefunden.");
        put("Oynatma hızını değiştir", "Change playback speed", "Wiedergabegeschwindigkeit ändern");
        put("Profil müziğini devam ettir", "Resume profile music", "Profilmusik fortsetzen");
        put("Profil müziğini oynat", "Play profile music", "Profilmusik abspielen");
        put("RiderChat-Audio deposundaki parçanın GitHub Raw bağlantısını gir.", "Enter the GitHub Raw link of the track in RiderChat-Audio.", "Gib den GitHub-Raw-Link des Titels aus RiderChat-Audio ein.");
        put("SERVER_DOWN:Sunucu şu an yanıt vermiyor, birazdan tekrar dene.", "SERVER_DOWN:Server is not responding right now, try again shortly.", "SERVER_DOWN:Server antwortet derzeit nicht, bitte gleich erneut versuchen.");
        put("Ses kapalı", "Audio muted", "Ton aus");
        put("Ses kaydı başladı. Kilitlemek için yukarı kaydır.", "Recording started. Swipe up to lock.", "Aufnahme gestartet. Zum Sperren nach oben wischen.");
        put("Ses kayıt tamponu oluşturulamadı", "Could not allocate audio recording buffer", "Audio-Aufnahmepuffer konnte nicht erstellt werden");
        put("Ses odasına henüz bağlanılmadı", "Not connected to voice room yet", "Noch nicht mit dem Sprachraum verbunden");
        put("Sesli mesaj hazırlanamadı.", "Could not prepare voice message.", "Sprachnachricht konnte nicht vorbereitet werden.");
        put("Sesli mesaj kaydetmek için basılı tut", "Hold to record a voice message", "Gedrückt halten für Sprachnachricht");
        put("Sesli mesaj taslağını dinle", "Listen to voice message draft", "Sprachnachrichten-Entwurf anhören");
        put("Sunucu hatası", "Server error", "Serverfehler");
        put("Sunucuya erişilemedi.", "Could not reach server.", "Server nicht erreichbar.");
        put("Sunucuya erişilemedi. Tekrar dene.", "Could not reach server. Try again.", "Server nicht erreichbar. Erneut versuchen.");
        put("Vitrin yükleniyor…", "Loading showcase…", "Schaufenster wird geladen…");
        // This format pattern with %.2f is kept in both values. translate must receive the pattern
        // before formatting, since a filled-in string such as 'Yaklaşık uygulama verisi: 3.50 MB'
        // is not a key.
        put("Yaklaşık uygulama verisi: %.2f MB", "Approx. app data: %.2f MB", "Ca. App-Daten: %.2f MB");
        put("İnternet bağlantısı kesildi; oturum sonlandırıldı", "Internet connection lost; session ended", "Internetverbindung getrennt; Sitzung beendet");
        put("İstek artık geçerli değil.", "Request is no longer valid.", "Anfrage ist nicht mehr gültig.");
        put("İstek hazırlanıyor", "Preparing request", "Anfrage wird vorbereitet");
        put("Şarkı bilgileri ve kaynak", "Track info & source", "Titelinfos & Quelle");
        put("1 yıl", "1 year", "1 Jahr");
        put("90 gün", "90 days", "90 Tage");
        put("Biyografiyi Şikâyet Et", "Report Bio", "Biografie melden");
        put("Ceza İtirazı", "Penalty Appeal", "Strafeneinspruch");
        put("Cezanız sona erdi", "Your penalty has ended", "Deine Strafe ist abgelaufen");
        put("Fotoğrafı Kaldır", "Remove Photo", "Foto entfernen");
        put("Gruba dön", "Back to group", "Zurück zur Gruppe");
        put("Gruptan çıkarıldın", "You were removed from the group", "Du wurdest aus der Gruppe entfernt");
        put("Kapak fotoğrafı yap", "Set as cover photo", "Als Titelbild festlegen");
        put("Katılımcı", "Participant", "Teilnehmer");
        put("Kullanıcı adı henüz paylaşılmadı", "Username not shared yet", "Benutzername noch nicht geteilt");
        put("Oda listesi", "Room list", "Raumliste");
        put("Odayı Aç", "Open Room", "Raum öffnen");
        put("Odayı Sil", "Delete Room", "Raum löschen");
        put("Oracle bu işlemi ceza nedeniyle reddetti. Ayrıntılar şu anda alınamadı. Bildirimler bölümünden yeniden kontrol edebilirsin.", "Oracle declined this action due to an active penalty. Details couldn't be loaded right now; check Notifications.", "Oracle hat diese Aktion wegen einer Strafe abgelehnt. Details sind gerade nicht abrufbar; prüfe Benachrichtigungen.");
        put("Profil fotoğrafı yap", "Set as profile photo", "Als Profilbild festlegen");
        put("Profil görüntülenemiyor.", "Profile cannot be viewed.", "Profil kann nicht angezeigt werden.");
        put("Profili görüntüle", "View profile", "Profil ansehen");
        put("Profili Şikâyet Et", "Report Profile", "Profil melden");
        // 'Sonraki ›' and '‹ Önceki' keep the single angle quotation marks on the same side in
        // every column.
        put("Sonraki ›", "Next ›", "Weiter ›");
        put("Sıralamayı değiştir", "Change order", "Reihenfolge ändern");
        put("Tam ekran görüntüle", "View full screen", "Vollbild anzeigen");
        put("Üyeliği ve kodu iptal et", "Cancel membership & code", "Mitgliedschaft & Code kündigen");
        put("İtiraz Et", "Appeal", "Einspruch einlegen");
        put("İtirazlarım", "My Appeals", "Meine Einsprüche");
        put("İtirazı Gönder", "Submit Appeal", "Einspruch senden");
        put("‹ Önceki", "‹ Previous", "‹ Zurück");
        // The full-width '＋' appears again here, distinct from the ASCII '+', and the values keep
        // it.
        put("＋ Mevcut Profil Tasarımını Kaydet", "＋ Save Current Profile Design", "＋ Aktuelles Profildesign speichern");
        put("Acil Bildirimi Gönder", "Send Urgent Report", "Dringende Meldung senden");
        put("Aktif cezaları görüntüle", "View active penalties", "Aktive Strafen ansehen");
        put("Aktif hesap yasakları", "Active account bans", "Aktive Kontosperren");
        put("Audius Açık Müzik Lisansı", "Audius Open Music License", "Audius Open-Music-Lizenz");
        put("Audius’ta Gör", "View on Audius", "Auf Audius ansehen");
        put("Açık ve incelenen", "Open and under review", "Offen und in Prüfung");
        put("Açık şikâyetleri değerlendir", "Review open reports", "Offene Meldungen prüfen");
        put("Başarılar ve Seviyeler", "Achievements & Levels", "Erfolge & Level");
        put("Belirtilmemiş", "Not specified", "Nicht angegeben");
        put("Ceza İtirazları", "Penalty Appeals", "Strafeneinsprüche");
        put("Güvenlik ve Denetim", "Security & Audit", "Sicherheit & Prüfung");
        put("Korunan Denetim Kayıtları", "Protected Audit Logs", "Geschützte Prüfprotokolle");
        put("Müzik Bilgileri", "Music Info", "Musikinfos");
        put("Ortak arkadaşlar", "Mutual friends", "Gemeinsame Freunde");
        put("Profil Müziği", "Profile Music", "Profilmusik");
        put("Profil Müziğini Kaldır", "Remove Profile Music", "Profilmusik entfernen");
        put("RiderChat ID ile kullanıcı seç", "Select user by RiderChat ID", "Nutzer per RiderChat-ID wählen");
        put("Verilen ve kaldırılan cezalar", "Issued and lifted penalties", "Verhängte und aufgehobene Strafen");
        put("Yasaklı Kullanıcılar", "Banned Users", "Gesperrte Nutzer");
        put("Yetki Geçmişi", "Role History", "Rollenverlauf");
        put("Yönetim Kadrosu", "Moderation Team", "Moderationsteam");
        put("İtirazları değerlendir", "Review appeals", "Einsprüche prüfen");
        put("Şikâyet Yönetimi", "Report Management", "Meldungsverwaltung");
        // The order of put calls has no effect on lookups, since HashMap does not use insertion
        // order. Order matters only for a key registered twice, where the later put replaces the
        // earlier pair.
        put("Şikâyeti Gönder", "Submit Report", "Meldung senden");
    }

    /**
     * The constructor is private and empty, and the class is final, so the type is used only
     * through its static members and cannot be instantiated from outside.
     */
    private RiderLanguageExtra() {
    }

    /**
     * Wraps one row into a new String array of length two. The slot order is a contract with
     * translate: index 0 must be English and index 1 German, because translate picks the slot by
     * that index. Swapping the en and de arguments in a row would swap the languages for that key
     * only. No argument is checked, so a null en or de would be stored and later returned as null
     * for that language.
     */
    private static void put(String tr, String en, String de) {
        // HashMap.put replaces any earlier array for the same key, so if a Turkish string appeared
        // in two rows, the row run later in the static block would win.
        MAP.put(tr, new String[]{en, de});
    }

    /**
     * Returns the stored rendering of source in the requested language, or source itself when
     * nothing applies. lang is compared with 'tr' and 'de' by equals, so only those exact
     * lower-case codes count, and 'DE' or 'de-DE' are not recognised. Any other code, including
     * null, 'en' or 'fr', selects English. For example, translate('Temizle', 'de') gives 'Leeren',
     * translate('Temizle', 'fr') gives 'Clear', and translate('Bilinmeyen metin', 'en') returns
     * 'Bilinmeyen metin'.
     */
    static String translate(String source, String lang) {
        // Null and empty sources return before any map access, so the lookup never sees a null
        // key. For 'tr' the source is already in the target language and is returned as is.
        // Calling equals on the literal rather than on lang keeps a null lang from throwing.
        if (source == null || source.isEmpty() || "tr".equals(lang)) return source;
        // Maps the language code to an array slot: 1 for German and 0 for everything else. For
        // lang 'en' idx is 0 and the English column is used, and for a null lang idx is also 0.
        int idx = "de".equals(lang) ? 1 : 0;
        // This is a single hash lookup on the whole string with no trimming or normalisation.
        // 'Temizle ' with a trailing space misses, while 'Temizle' hits.
        String[] v = MAP.get(source);
        // On a hit, the chosen column is returned directly; the array itself never leaves this
        // class.
        if (v != null) return v[idx];
        // On a miss the input comes back unchanged, so unknown text shows up in Turkish rather
        // than as an error or an empty string.
        return source;
    }
}
