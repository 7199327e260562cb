/*
 * Runs three location features for a chat screen: a picker dialog where the user chooses a point
 * on a Leaflet map inside a WebView and sends it, a viewer dialog that shows a shared point with a
 * directions button, and a tappable card added to a message bubble that opens the viewer. start
 * checks permissions and either opens the picker or stores the send callback in a static field
 * until onPermissions, which the host activity forwards, consumes it. Inside the picker,
 * one-element arrays carry the chosen coordinates, a user-picked flag and the current location
 * listener between the map bridge, the location callbacks, the buttons and the dismiss handler.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * Konum paylaşımı: haritadan konum seçip gönderme, paylaşılan konumu büyük haritada gösterme ve
 * sohbet balonuna konum kartı ekleme. Gönderme çağıranın verdiği geri çağrı üzerinden gider; bu
 * modül yalnızca diyalogları yönetir.
 */
final class RiderLocationShare {
    private RiderLocationShare() { }

    /**
     * Request code shared by requestPermissions in start and the check in onPermissions.
     */
    private static final int LOC_REQ = 4418;
    /**
     * Holds at most one callback waiting for a permission result; a new start before the result
     * replaces it.
     */
    private static BiConsumer<Double, Double> pendingSend;

    // İzin sonucu host Activity'den buraya devredilir.
    static boolean onPermissions(MainActivity host, int requestCode, int[] grantResults) {
        // Returns false for other request codes so the host can handle them itself.
        if (requestCode != LOC_REQ) return false;
        BiConsumer<Double, Double> cb = pendingSend;
        // Cleared before use so a repeated result cannot open the picker twice; an empty result
        // array, as from a cancelled request, counts as denied.
        pendingSend = null;
        if (cb != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPicker(host, cb);
        } else {
            host.message("Konum göndermek için konum izni gerekli.");
        }
        return true;
    }

    // —— Konum paylaşımı (WebView haritası üzerinden, SDK yok) ———————————————————

    static void start(MainActivity host, BiConsumer<Double, Double> onSend) {
        if (RiderPenalties.block(host, "message")) return; // kısıtlama uygulanıyorsa konum paylaşımı da engellenir

        boolean fine = host.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = host.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either permission alone is enough to open the picker at once.
        if (!fine && !coarse) {
            pendingSend = onSend;
            host.requestPermissions(
                    new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    }, LOC_REQ);
            return;
        }
        openPicker(host,  onSend);
    }

    /**
     * Picks, among enabled providers, the cached fix with the smallest accuracy radius; returns
     * null when none has one, and a SecurityException ends the scan while keeping any fix found
     * before it.
     */
    private static Location bestLastKnown(LocationManager lm) {
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location candidate = lm.getLastKnownLocation(provider);
                if (candidate == null) continue;
                if (best == null || candidate.getAccuracy() < best.getAccuracy()) best = candidate;
            }
        } catch (SecurityException ignored) { }
        return best;
    }

    static void openPicker(MainActivity host, BiConsumer<Double, Double> onSend) {
        RiderStyle.Theme theme = host.currentTheme();
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The panel's close action dismisses the dialog, which also runs the dismiss listener set
        // below.
        LinearLayout panel = RiderPanels.panel(host, "Konum Gönder", dialog::dismiss);

        LocationManager lm = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service or no cached fix leaves the fallback coordinates below as the
        // start point.
        Location initLoc = lm != null ? bestLastKnown(lm) : null;
        // Two-element array so lambdas can update the chosen point; index 0 is latitude, index 1
        // longitude.
        double[] coords = {
                initLoc != null ? initLoc.getLatitude() : 39.5469,
                initLoc != null ? initLoc.getLongitude() : 29.4986
        };
        // Kullanıcı kendisi bir pin koyduysa, sonradan gelen cihaz konumu-düzeltmesi
        // haritayı seçimlerinin altından kaydırmamalı.
        boolean[] userPicked = {false};

        TextView coordLbl = host.polishedText(
                RiderLanguage.t("Mevcut konum alınıyor… Haritadan da seçebilirsin"), 12, theme.muted, false);
        coordLbl.setPadding(0, 0, 0, host.dp(8));
        panel.addView(coordLbl, new LinearLayout.LayoutParams(-1, -2));

        // Dokunuşla seçilebilir Leaflet haritası (SDK yok). Pin sürüklenince veya haritaya dokununca konum güncellenir.
        FrameLayout mapFrame = new FrameLayout(host);
        mapFrame.setBackground(RiderStyle.rounded(host, theme.control, 16));
        mapFrame.setClipToOutline(true);
        // The pick callback arrives through the JavaScript bridge, which runs off the UI thread,
        // so the label update is posted with runOnUiThread.
        WebView web = buildMapWebView(host, coords[0], coords[1], true, (pickedLat, pickedLng) -> {
            userPicked[0] = true;
            coords[0] = pickedLat; coords[1] = pickedLng;
            host.runOnUiThread(() -> coordLbl.setText(
                    String.format(Locale.US, RiderLanguage.t(""), (Object) pickedLat, (Object) pickedLng)));
        });
        mapFrame.addView(web, new FrameLayout.LayoutParams(-1, -1));
        panel.addView(mapFrame, new LinearLayout.LayoutParams(-1, host.dp(270)));

        // Cihazdan güncel konum iste; ilk gelen konum, kullanıcı kendisi seçmediyse pini taşır.
        LocationListener[] listenerRef = {null};
        // These locals alias the same objects as above, so writes through either name are shared.
        Dialog thisDialog = dialog;
        double[] coordsArr = coords;
        TextView coordLblF = coordLbl;
        boolean[] userPickedArr = userPicked;
        WebView webF = web;
        LocationManager lmFinal = lm;
        Location initLocF = initLoc;
        // Registers one listener on the enabled gps, network and fused providers; the first fix
        // from any of them updates the pin and removes the listener from all providers.
        Runnable startUpdates = () -> {
            if (lmFinal == null) return;
            // Removing the previous listener keeps repeated runs from stacking listeners.
            if (listenerRef[0] != null) {
                try { lmFinal.removeUpdates(listenerRef[0]); } catch (Exception ignored) { }
            }
            LocationListener lsn = new LocationListener() {
                @Override public void onLocationChanged(Location loc) {
                    // Ignores fixes that arrive after the dialog has closed.
                    if (!thisDialog.isShowing()) return;
                    // Kullanıcı pin seçtiyse cihaz konumu pini yerinden taşımasın.
                    if (!userPickedArr[0]) {
                        coordsArr[0] = loc.getLatitude(); coordsArr[1] = loc.getLongitude();
                        coordLblF.setText(String.format(Locale.US, "%.5f, %.5f · Mevcut konumun", coordsArr[0], coordsArr[1]));
                        // Calls setPin from the page script, which moves the marker and recenters
                        // the map at zoom 15.
                        webF.evaluateJavascript("setPin(" + coordsArr[0] + "," + coordsArr[1] + ");", null);
                    }
                    try { lmFinal.removeUpdates(this); } catch (Exception ignored) { }
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
                @Override public void onProviderEnabled(String provider) { }
                @Override public void onProviderDisabled(String provider) { }
            };
            listenerRef[0] = lsn;
            boolean requested = false;
            try {
                for (String provider : lmFinal.getProviders(true)) {
                    if (!"gps".equals(provider) && !"network".equals(provider) && !"fused".equals(provider)) continue;
                    // Zero interval and distance ask for fixes as soon as available; the main
                    // looper delivers callbacks on the UI thread, so views are touched directly.
                    lmFinal.requestLocationUpdates(provider, 0L, 0f, lsn, host.getMainLooper());
                    requested = true;
                }
                // No usable provider means no timer is set; the label changes only when a cached
                // fix exists and the user has not picked.
                if (!requested) {
                    // Uygun konum sağlayıcısı yok; önbellekteki son bilinen konumu göster.
                    if (initLocF != null && !userPickedArr[0]) {
                        coordLblF.setText(String.format(Locale.US, "%.5f, %.5f · Son bilinen konum", coordsArr[0], coordsArr[1]));
                    }
                    return;
                }
                // Dinleyici hâlâ aynıysa güncellemeleri 15 s sonra durdur.
                try {
                    final LocationListener lsnRef = lsn;
                    panel.postDelayed(() -> {
                        // Only removes the listener if no later run replaced it; a replaced
                        // listener was already removed at the start of that later run.
                        if (listenerRef[0] == lsnRef) {
                            try { lmFinal.removeUpdates(lsnRef); } catch (Exception ignored) { }
                        }
                    }, 15000);
                } catch (Exception ignored) { } // güncelleme aktif kalır; yine de kabul edilebilir
            } catch (Exception ignored) { /* konum alınamazsa sessizce devam et */ }
        };
        startUpdates.run(); // otomatik açılış: mevcut/güncel konumum

        // "Mevcut Konumum" pini cihaz konumuna döndürür; "Konumu Gönder" pinin konumunu gönderir.
        LinearLayout btnRow = new LinearLayout(host);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        int greenBg = theme.control, greenStroke = theme.control,
            greenFg = theme.ink;

        WebView webB = web;
        TextView coordLblB = coordLbl;
        boolean[] userPickedB = userPicked;
        Runnable myLocAction = () -> {
            userPickedB[0] = false; // cihaz konumu yeniden pini taşıyabilsin
            // Shows the cached fix at once, then asks the device for a fresh one.
            Location fresh = lm != null ? bestLastKnown(lm) : null;
            if (fresh != null) {
                coords[0] = fresh.getLatitude(); coords[1] = fresh.getLongitude();
                coordLblB.setText(String.format(Locale.US, "%.5f, %.5f · Mevcut konumun", coords[0], coords[1]));
                webB.evaluateJavascript("setPin(" + coords[0] + "," + coords[1] + ");", null);
            } else {
                coordLblB.setText(RiderLanguage.t("Mevcut konum alınıyor…"));
            }
            startUpdates.run(); // cihazdan da taze konum iste
        };
        Button myLocBtn = host.polishedButton("Mevcut Konumum", greenBg, greenStroke, greenFg, myLocAction);
        // Dismissing first runs the dismiss listener, which stops updates and destroys the
        // WebView; coords still holds the last chosen point when onSend reads it.
        Button sendBtn = host.polishedButton("Konumu Gönder", theme.accent, theme.accent, theme.onAccent, () -> {
            dialog.dismiss();          // hemen kapat
            onSend.accept(coords[0], coords[1]); // seçili konumu gönder
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, host.dp(46), 1);
        blp.setMarginEnd(host.dp(8));
        btnRow.addView(myLocBtn, blp);
        // With zero widths, the weights 1 and 1.2 split the row: about 45% for the location button
        // and 55% for send, after the 8 dp margin.
        btnRow.addView(sendBtn, new LinearLayout.LayoutParams(0, host.dp(46), 1.2f));
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.topMargin = host.dp(12);
        panel.addView(btnRow, rlp);

        // Runs on every dismissal and releases the location listener and the WebView.
        dialog.setOnDismissListener(d -> {
            if (lm != null && listenerRef[0] != null) {
                try { lm.removeUpdates(listenerRef[0]); } catch (Exception ignored) { }
            }
            webF.destroy();
        });
        RiderPanels.showPanel(host, dialog, panel);
    }

    /** Paylaşılan bir konumu büyük harita + konum + yol-tarifi butonuyla gösterir. */
    static void openViewer(MainActivity host, double lat, double lng) {
        RiderStyle.Theme theme = host.currentTheme();
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "Paylaşılan Konum", dialog::dismiss);

        TextView coordLbl = host.polishedText(
                String.format(Locale.US, "", (Object) lat, (Object) lng), 12, theme.muted, false);
        coordLbl.setPadding(0, 0, 0, host.dp(8));
        panel.addView(coordLbl, new LinearLayout.LayoutParams(-1, -2));

        FrameLayout mapFrame = new FrameLayout(host);
        mapFrame.setBackground(RiderStyle.rounded(host, theme.control, 16));
        mapFrame.setClipToOutline(true);
        // No pick callback means no bridge object is added and the marker is not draggable.
        WebView web = buildMapWebView(host, lat, lng, false, null); // salt-okunur, sürüklenemez
        mapFrame.addView(web, new FrameLayout.LayoutParams(-1, -1));
        panel.addView(mapFrame, new LinearLayout.LayoutParams(-1, host.dp(300)));

        Button navBtn = host.polishedButton("", theme.accent, theme.accent, theme.onAccent, () -> {
            // Yol tarifi için cihazın harita uygulamasını aç; açılamazsa web haritası.
            Uri uri = Uri.parse(String.format(Locale.US,
                    "geo:%.6f,%.6f?q=%.6f,%.6f(RiderChat)", lat, lng, lat, lng));
            // Locale.US in the format above keeps a dot as the decimal separator in the URI;
            // 39.5469 becomes 39.546900.
            Intent map = new Intent(Intent.ACTION_VIEW, uri);
            // With no app for geo URIs, startActivity throws ActivityNotFoundException, a
            // RuntimeException, and the web map URL is opened instead.
            try { host.startActivity(map); }
            catch (RuntimeException e) {
                host.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format(Locale.US,
                                "https://maps.google.com/?q=%.6f,%.6f", lat, lng))));
            }
        });
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-1, host.dp(46));
        nlp.topMargin = host.dp(12);
        panel.addView(navBtn, nlp);

        // Destroying the WebView on close releases the page and its map.
        dialog.setOnDismissListener(d -> web.destroy());
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Bir konum kartını {@code bubble}'a ekler; dokunuş paylaşılan konumu açar.
     * {@code doc}'un "lat"/"lng"si sayı olmalıdır; yoksa hiçbir şey eklenmez.
     */
    static void addLocationCard(LinearLayout bubble, MainActivity host,
                                OracleDatabase.DocumentSnapshot doc, View.OnLongClickListener actions) {
        Object latObj = doc.get("lat");
        Object lngObj = doc.get("lng");
        // Integer, Long and Double values all pass; a missing or non-numeric field adds no card.
        if (!(latObj instanceof Number) || !(lngObj instanceof Number)) return;
        final double lat = ((Number) latObj).doubleValue();
        final double lng = ((Number) lngObj).doubleValue();
        RiderStyle.Theme theme = host.currentTheme();
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(host.dp(8), host.dp(7), host.dp(12), host.dp(7));
        card.setBackground(RiderStyle.outlined(host, theme.surface, 14));
        RiderNavIcon pin = new RiderNavIcon(host, 60, theme.accent);
        int co = host.dp(9);
        pin.setPadding(co, co, co, co);
        pin.setBackground(RiderStyle.rounded(host, theme.accentSoft, 10));
        card.addView(pin, new LinearLayout.LayoutParams(host.dp(42), host.dp(42)));
        LinearLayout col = host.column(0, 1);
        col.addView(host.polishedText(RiderLanguage.t("Paylaşılan Konum"), 14, theme.ink, true));
        col.addView(host.polishedText(RiderLanguage.t("Haritada gör · Yol tarifi"), 11, theme.muted, false));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1);
        clp.setMarginStart(host.dp(10));
        card.addView(col, clp);
        TextView chev = host.polishedText("", 18, theme.muted, false);
        chev.setPadding(host.dp(6), 0, 0, 0);
        card.addView(chev);
        // lat and lng are captured when the card is built, so a tap opens the viewer on the point
        // stored in this document.
        card.setOnClickListener(v -> openViewer(host, lat, lng));
        if (actions != null) card.setOnLongClickListener(actions);
        RiderStyle.applyAppleTap(card);
        // A bubble that wraps its content (-2) gets a fixed 202 dp card; otherwise the card fills
        // the bubble's width (-1).
        int cardW = (bubble.getLayoutParams() != null
                && bubble.getLayoutParams().width == -2) ? host.dp(202) : -1;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cardW, -2);
        lp.topMargin = host.dp(2);
        bubble.addView(card, lp);
    }

    // Leaflet haritasını bir WebView içinde kurar (SDK yok, internet gerekli). Etkileşimli modda
    // pin sürüklenince veya haritaya dokununca seçilen konum onPick'e iletilir.
    private static WebView buildMapWebView(
            MainActivity host, double lat, double lng, boolean interactive, BiConsumer<Double, Double> onPick) {
        WebView wv = new WebView(host);
        WebSettings s = wv.getSettings();
        // Leaflet runs in page script, so JavaScript must be on.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUserAgentString("RiderChat/1.0 (Android; com.obtalor.riderchat)");
        final boolean dark = host.currentTheme().dark;
        // Leaflet replaces {z}, {y} and {x} with the zoom, row and column of each tile.
        final String TILE = RiderHttpClient.url("https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/") + "{z}/{y}/{x}";
        String bg = dark ? "" : "";
        // Koyu modda karolar CSS filtresiyle ters çevrilip karartılır.
        String darkCss = dark ? (
                ".leaflet-tile-pane{filter:invert(92%) hue-rotate(180deg) brightness(95%) contrast(90%);}"
                ) : "";
        // The bridge is exposed as RiderMap, the name the interactive script calls; picked runs on
        // the WebView's bridge thread, not the UI thread.
        if (onPick != null) wv.addJavascriptInterface(new Object() {
            @JavascriptInterface public void picked(double la, double ln) { onPick.accept(la, ln); }
        }, "RiderMap");
        // Coordinates enter the script through Java's double formatting, which always uses a dot.
        // setPin is global so evaluateJavascript can call it later; in interactive mode a drag end
        // or a map tap moves the marker and reports its point.
        String html = "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width,"
                + "initial-scale=1,maximum-scale=1,user-scalable=no'>"
                + "<link rel='stylesheet' href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css'/>"
                + "<script src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'></script>"
                + "<style>html,body,#m{margin:0;padding:0;width:100%;height:100%;background:" + bg + ";}" + darkCss + "</style></head>"
                + "<body><div id='m'></div><script>"
                + "var m=L.map('m',{zoomControl:false,attributionControl:false}).setView(["
                + lat + "," + lng + "],15);"
                + "L.tileLayer('" + TILE + "',{maxZoom:19}).addTo(m);"
                + "var p=L.marker([" + lat + "," + lng + "],{draggable:" + interactive + "}).addTo(m);"
                + "function setPin(a,b){p.setLatLng([a,b]);m.setView([a,b],15);}"
                + (interactive
                    ? "p.on('dragend',function(e){var c=p.getLatLng();RiderMap.picked(c.lat,c.lng);});"
                      + "m.on('click',function(e){p.setLatLng(e.latlng);RiderMap.picked(e.latlng.lat,e.latlng.lng);});"
                    : "")
                + "</script></body></html>";
        // Sayfa bir https kökeniyle yüklenir.
        wv.loadDataWithBaseURL("https://app.example/", html, "text/html", "utf-8", null);
        // The caller adds the WebView to a layout and must destroy it, as both dialogs do on
        // dismiss.
        return wv;
    }

}
