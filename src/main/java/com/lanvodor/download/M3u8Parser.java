/*
 * Reads HLS playlist text line by line into a Playlist. A master playlist yields Variant entries
 * and a media playlist yields Seg entries. Tag state (the last BANDWIDTH, the current AES-128 key
 * and IV, the media sequence) is kept while scanning and stamped onto the next URI line, so a key
 * tag applies to every segment after it until the next key tag. looksLikeM3u8 is a cheap check on
 * the first bytes before parse runs on the whole text.
 */
package com.lanvodor.download;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * m3u8 解析:master 取各码率变体(BANDWIDTH),media 取分片、AES-128 密钥与媒体序号。
 * All URIs are resolved against the playlist URL with Http.resolve.
 */
final class M3u8Parser {

    private M3u8Parser() {
    }

    /** A playlist's head starts with #EXTM3U, after an optional BOM or blank space. */
    static boolean looksLikeM3u8(byte[] head) {
        if (head == null || head.length == 0) return false;
        // Only the first 64 bytes are decoded; a character cut at that edge cannot affect the
        // #EXTM3U prefix.
        String s = new String(head, 0, Math.min(head.length, 64), StandardCharsets.UTF_8);
        return s.replace("\uFEFF", "").trim().startsWith("#EXTM3U");
    }

    static Playlist parse(String text, String url) {
        Playlist p = new Playlist();
        int mediaSeq = 0;
        String keyUri = null;
        String ivHex = null;
        long bandwidth = -1;
        boolean streamInf = false;
        // Splits on CRLF, CR or LF, so playlists with any line ending parse the same.
        for (String raw : text.split("\r\n|\r|\n")) {
            String line = raw.trim();
            if (line.length() == 0) continue;
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = true;
                // A missing or non-numeric BANDWIDTH becomes 0, and the variant is still kept.
                bandwidth = toLong(attrs(line).get("BANDWIDTH"), 0);
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // Segment numbers count from this value; without the tag they start at 0.
                mediaSeq = (int) toLong(line.substring(line.indexOf(':') + 1), 0);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                // Only AES-128 keys are kept; METHOD=NONE (or any other method) clears the key.
                Map<String, String> a = attrs(line);
                boolean aes = "AES-128".equalsIgnoreCase(a.get("METHOD")) && a.get("URI") != null;
                keyUri = aes ? Http.resolve(url, a.get("URI")) : null;
                ivHex = aes ? a.get("IV") : null;
            } else if (line.startsWith("#")) {
                // Other tags, such as #EXTINF, are skipped, so segment durations are not kept.
                continue;
            } else if (streamInf) {
                // The first URI line after #EXT-X-STREAM-INF is that variant's playlist.
                Variant v = new Variant();
                v.uri = Http.resolve(url, line);
                v.bandwidth = bandwidth;
                p.variants.add(v);
                streamInf = false;
            } else {
                Seg s = new Seg();
                s.uri = Http.resolve(url, line);
                s.keyUri = keyUri;
                s.ivHex = ivHex;
                // Example: MEDIA-SEQUENCE 100 gives the third segment seq 102.
                s.seq = mediaSeq + p.segments.size();
                p.segments.add(s);
            }
        }
        // A playlist with any variant counts as master, even if it also lists segments.
        p.master = !p.variants.isEmpty();
        return p;
    }

    /** Attributes after the tag's ':'; quoted values may hold commas. Names are upper-cased. */
    private static Map<String, String> attrs(String line) {
        Map<String, String> m = new HashMap<String, String>();
        String s = line.substring(line.indexOf(':') + 1);
        int i = 0;
        while (i < s.length()) {
            // Example: A=1,B="x,y" gives {A: 1, B: x,y}; a part with no '=' ends the scan.
            int eq = s.indexOf('=', i);
            if (eq < 0) break;
            String k = s.substring(i, eq).trim().toUpperCase(Locale.US);
            int j = eq + 1;
            int end;
            String v;
            if (j < s.length() && s.charAt(j) == '"') {
                int q = s.indexOf('"', j + 1);
                // An unclosed quote takes the rest of the line, and the missing comma then ends
                // the loop.
                if (q < 0) q = s.length();
                v = s.substring(j + 1, q);
                end = s.indexOf(',', q);
            } else {
                end = s.indexOf(',', j);
                v = s.substring(j, end < 0 ? s.length() : end).trim();
            }
            m.put(k, v);
            i = end < 0 ? s.length() : end + 1;
        }
        return m;
    }

    private static long toLong(String s, long def) {
        try {
            // A null string throws inside the try, so null and non-numeric text both give def.
            return Long.parseLong(s.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    static final class Playlist {
        boolean master;
        final List<Variant> variants = new ArrayList<Variant>();
        final List<Seg> segments = new ArrayList<Seg>();

        /** Index of the highest BANDWIDTH (the first on a tie), or -1 when there are no variants. */
        int bestVariantIndex() {
            int best = -1;
            for (int i = 0; i < variants.size(); i++) {
                if (best < 0 || variants.get(i).bandwidth > variants.get(best).bandwidth) best = i;
            }
            return best;
        }
    }

    static final class Variant {
        String uri;
        long bandwidth;
    }

    static final class Seg {
        String uri;
        String keyUri;
        String ivHex;
        /**
         * Media sequence number: the MEDIA-SEQUENCE value plus the segment's position in the
         * playlist.
         */
        int seq;
    }
}
