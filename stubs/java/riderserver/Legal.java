// Server replacement for RiderChat's backend (runs on loopback; see README): the published legal documents.
package riderserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * POST /api/oracle/status/data/legal (no sign-in) → {version, digest, documents: [{title, text}]},
 * the documents kept here; digest is the SHA-256 (hex) of their titles and texts, so any change
 * of wording is a new digest. With no documents nothing is published ({}).
 */
final class Legal {
    /** Title and text of each document, in the order shown; publish replaces them. */
    private final List<String[]> documents = new ArrayList<>();
    private String version;

    Legal() {
        publish("2025-01",
                "Kullanım Koşulları ve Topluluk Kuralları", "RiderChat'i kullanarak bu koşulları kabul edersin. "
                        + "Başkalarına saygılı ol; hakaret, taciz, nefret söylemi, dolandırıcılık ve yasa dışı içerik yasaktır. "
                        + "Kurallara uymayan hesaplar uyarı, kısıtlama veya kapatma ile karşılaşabilir; kararlara itiraz edebilirsin.",
                "Gizlilik Politikası", "Hesabın için e-posta adresini, kullanıcı adını, görünen adını ve paylaştığın içerikleri saklarız. "
                        + "Verilerini satmayız. Hesabını silersen kişisel verilerin 7 günlük bekleme süresinden sonra silinir.",
                "Çocuk Güvenliği Politikası", "RiderChat 18 yaşını doldurmuş kişiler içindir. "
                        + "Çocukları istismar eden veya cinselleştiren her türlü içerik yasaktır; böyle içerik kaldırılır, hesap kapatılır ve yetkililere bildirilir. "
                        + "Gördüğün ihlalleri uygulama içinden bildir.");
    }

    void register(Map<String, RiderServer.Route> routes, java.util.Set<String> open) {
        routes.put(RiderServer.DATA + "legal", call -> answer());
        open.add(RiderServer.DATA + "legal");
    }

    /** Publishes a new version: titles and texts alternate. */
    synchronized void publish(String version, String... titlesAndTexts) {
        this.version = version;
        documents.clear();
        for (int i = 0; i + 1 < titlesAndTexts.length; i += 2) documents.add(new String[] {titlesAndTexts[i], titlesAndTexts[i + 1]});
    }

    private synchronized Map<String, Object> answer() {
        if (documents.isEmpty()) return Json.object();
        List<Object> list = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (String[] document : documents) {
            list.add(Json.object("title", document[0], "text", document[1]));
            all.append(document[0]).append('\n').append(document[1]).append('\n');
        }
        return Json.object("version", version, "digest", sha256(all.toString()), "documents", list);
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
