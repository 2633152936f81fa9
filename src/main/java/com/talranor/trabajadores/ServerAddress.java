/*
 * Checks the server addresses and links the app may use. initialOrigin always returns the
 * production origin, and automaticUpdateDue applies a fifteen-minute interval. normalize turns a
 * bare https origin into canonical form. sameOrigin compares a link with a base origin, and the
 * two document-path methods build on it, accepting only fixed download path shapes, plus exact
 * query shapes for management links. externalWhatsApp separately accepts only wa.me chat links.
 */
package com.talranor.trabajadores;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ServerAddress {
    static final String PRODUCTION_ORIGIN = "https://workers.example";
    private static final String ID = "[a-f0-9-]{36}";

    static String initialOrigin(String configured) {
        return PRODUCTION_ORIGIN;
    }

    static boolean automaticUpdateDue(long checkedAt, long now) {
        // A zero timestamp counts as never checked. Otherwise 900000 ms must pass: checkedAt 1000
        // and now 901000 is due.
        return checkedAt == 0 || now - checkedAt >= 15 * 60 * 1000L;
    }

    // Accepts only a bare public https origin and returns it in canonical form.
    static String normalize(String raw) {
        try {
            URI parsed = new URI(raw);
            String host = parsed.getHost();
            String path = parsed.getRawPath();
            int port = parsed.getPort();
            // An absent port is -1 and passes, while an explicit 0 is rejected. An empty path or a
            // lone "/" is allowed.
            if (!"https".equalsIgnoreCase(parsed.getScheme()) || host == null
                    || parsed.getRawUserInfo() != null || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null || (path != null && !path.isEmpty() && !path.equals("/"))
                    || port == 0 || port > 65535 || host.equalsIgnoreCase("localhost")
                    || host.equals("127.0.0.1") || host.equals("0.0.0.0") || host.equals("[::1]") || host.equals("::1"))
                return null;
            URI clean = new URI("https", null, host.toLowerCase(Locale.ROOT),
                    port == 443 ? -1 : port, null, null, null);
            return clean.toASCIIString();
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean sameOrigin(String base, URI target) {
        try {
            URI origin = new URI(base);
            return "https".equalsIgnoreCase(target.getScheme()) && target.getRawUserInfo() == null
                    && origin.getHost().equalsIgnoreCase(target.getHost())
                    && (origin.getPort() < 0 ? 443 : origin.getPort())
                            == (target.getPort() < 0 ? 443 : target.getPort());
        } catch (Exception ignored) {
            return false;
        }
    }

    static String documentPath(String base, URI target) {
        // Plain document links may carry no query or fragment at all.
        if (!sameOrigin(base, target) || target.getRawQuery() != null || target.getRawFragment() != null) return null;
        String path = target.getPath();
        // ID matches exactly 36 lowercase hex digits or hyphens.
        if (path == null || !(path.matches("/api/documents/" + ID + "/download")
                || path.matches("/api/(medical|workspace)/files/" + ID + "/(download|view)"))) return null;
        return path;
    }

    // Also allows management downloads whose query must match a fixed set of parameters exactly.
    static String managementDocumentPath(String base, URI target) {
        if (!sameOrigin(base, target) || target.getRawFragment() != null) return null;
        String personal = documentPath(base, target);
        if (personal != null) return personal;
        // The raw, still-encoded path is used here, whereas documentPath matches the decoded one.
        String path = target.getRawPath();
        String query = target.getRawQuery();
        if (query == null && path != null
                && path.matches("/api/company/admin/inquiries/" + ID + "/download")) return path;
        try {
            if (query == null || query.length() > 512) return null;
            Map<String, String> values = new HashMap<>();
            for (String pair : query.split("&")) {
                String[] sides = pair.split("=", -1);
                // The -1 limit keeps empty values, so "a=" splits into two sides. "a" and "a=b=c"
                // fail the length check, and a repeated key such as "work=x&work=y" fails because
                // put returns the earlier value.
                if (sides.length != 2 || values.put(URLDecoder.decode(sides[0], "UTF-8"),
                        URLDecoder.decode(sides[1], "UTF-8")) != null) return null;
            }
            // Exactly three distinct keys must be present: a work ID, a month of four digits plus
            // 01 to 12, and photos 0 or 1. The query is returned raw, as received.
            if ("/api/workspace/progress/report".equals(path) && values.size() == 3
                    && values.getOrDefault("work", "").matches(ID)
                    && values.getOrDefault("month", "").matches("[0-9]{4}-(0[1-9]|1[0-2])")
                    && values.getOrDefault("photos", "").matches("[01]"))
                return path + "?" + query;
            // part is a number from 1 to 6 digits with no leading zero. snapshot is 64 lowercase
            // hex digits.
            if ("/api/manage/medical/export/download".equals(path) && values.size() == 3
                    && values.getOrDefault("kind", "").matches("all|incapacidad|historia")
                    && values.getOrDefault("part", "").matches("[1-9][0-9]{0,5}")
                    && values.getOrDefault("snapshot", "").matches("[a-f0-9]{64}"))
                return path + "?" + query;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Accepts a path of 10 to 15 digits with no leading zero. Any query must be a single text=
     * parameter shorter than 12000 characters.
     */
    static boolean externalWhatsApp(String raw) {
        try {
            URI target = new URI(raw);
            return "https".equals(target.getScheme()) && "wa.me".equals(target.getHost())
                    && target.getPort() == -1 && target.getRawUserInfo() == null
                    && target.getFragment() == null && target.getPath().matches("/[1-9][0-9]{9,14}")
                    && (target.getRawQuery() == null
                            || (target.getRawQuery().startsWith("text=")
                                && target.getRawQuery().length() < 12000
                                && !target.getRawQuery().contains("&")));
        } catch (Exception ignored) {
            return false;
        }
    }
}
