// Server replacement for RiderChat's backend (runs on loopback; see README): its small JSON reader and writer.
package riderserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String text;
    private int at;

    private Json(String text) {
        this.text = text;
    }

    /** Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double; bad input throws. */
    static Object parse(String text) {
        Json json = new Json(text);
        try {
            Object value = json.value();
            json.space();
            if (json.at == text.length()) return value;
        } catch (RuntimeException ignored) {
        }
        throw new IllegalArgumentException("Invalid JSON");
    }

    /** Keys and values alternate; null values are kept. */
    static Map<String, Object> object(Object... values) {
        Map<String, Object> output = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) output.put((String) values[i], values[i + 1]);
        return output;
    }

    static String write(Object value) {
        StringBuilder output = new StringBuilder();
        write(output, value);
        return output.toString();
    }

    private static void write(StringBuilder output, Object value) {
        if (value instanceof Map) {
            output.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (output.charAt(output.length() - 1) != '{') output.append(',');
                quote(output, (String) entry.getKey());
                output.append(':');
                write(output, entry.getValue());
            }
            output.append('}');
        } else if (value instanceof List) {
            output.append('[');
            for (Object item : (List<?>) value) {
                if (output.charAt(output.length() - 1) != '[') output.append(',');
                write(output, item);
            }
            output.append(']');
        } else if (value instanceof String) {
            quote(output, (String) value);
        } else if (value instanceof Double && !Double.isFinite((Double) value)) {
            output.append("null");
        } else {
            output.append(value);
        }
    }

    private static void quote(StringBuilder output, String value) {
        output.append('"');
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') output.append('\\').append(c);
            else if (c < 0x20) output.append(String.format("\\u%04x", (int) c));
            else output.append(c);
        }
        output.append('"');
    }

    private void space() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private boolean take(char c) {
        space();
        if (at < text.length() && text.charAt(at) == c) { at++; return true; }
        return false;
    }

    private void expect(char c) {
        if (!take(c)) throw new IllegalArgumentException();
    }

    private Object value() {
        space();
        char c = text.charAt(at);
        if (take('{')) {
            Map<String, Object> map = new LinkedHashMap<>();
            if (take('}')) return map;
            do {
                space();
                String key = string();
                expect(':');
                map.put(key, value());
            } while (take(','));
            expect('}');
            return map;
        }
        if (take('[')) {
            List<Object> list = new ArrayList<>();
            if (take(']')) return list;
            do list.add(value()); while (take(','));
            expect(']');
            return list;
        }
        if (c == '"') return string();
        for (Object word : new Object[] {true, false, null}) {
            if (text.startsWith(String.valueOf(word), at)) { at += String.valueOf(word).length(); return word; }
        }
        // Numbers are read as any run of these characters, so "01" parses as 1 and "+1" as 1.0,
        // unlike standard JSON, which rejects a leading zero or a plus sign.
        int start = at;
        while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
        String number = text.substring(start, at);
        if (number.matches("-?\\d{1,18}")) return Long.parseLong(number);
        return Double.parseDouble(number);
    }

    private String string() {
        if (text.charAt(at++) != '"') throw new IllegalArgumentException();
        StringBuilder output = new StringBuilder();
        // Control characters inside a string are taken as they stand, unlike standard JSON, which
        // requires them escaped. An unknown escape such as \q yields the letter itself, where
        // standard JSON rejects it.
        for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
            if (c != '\\') { output.append(c); continue; }
            char e = text.charAt(at++);
            if (e == 'u') { output.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
            else output.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
        }
        return output.toString();
    }
}
