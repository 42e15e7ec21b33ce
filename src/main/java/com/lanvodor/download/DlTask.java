/*
 * Holds one download task's saved state and its runtime-only flags, and maps the task to
 * downloads/<vodId>/<nid> with a parts subfolder. Each path segment passes through safe, so any id
 * becomes a short, filename-safe name.
 */
package com.lanvodor.download;

import java.io.File;
import java.util.UUID;

final class DlTask {

    String taskId = "";
    String vodId = "";
    String nid = "";
    String title = "";
    String epName = "";
    String url = "";

    String status = "pending";

    String path = "";

    String error = "";

    int total = 0;

    int done = 0;

    long bytes = 0;

    long size = 0;

    int retry = 0;

    long updated = 0;

    // 非持久字段
    transient boolean sizeEst = false;
    /**
     * Volatile so a stop, pause or running flag set on one thread is seen by the download thread.
     */
    transient volatile boolean stop = false;
    transient volatile boolean paused = false;
    transient volatile boolean running = false;
    transient long lastSave = 0;

    transient String keyUri = "";
    transient String keyB64 = "";
    transient String ivHex = "";
    transient int mediaSeq = 0;
    transient String referer = "";
    transient int notFoundTries = 0;

    /**
     * 16 hex characters from a random UUID with dashes removed.
     */
    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    File dir() {
        File d = dirRaw();
        AppPaths.mkdirs(d);
        return d;
    }

    /**
     * Null before AppPaths.init has set the downloads root.
     */
    File dirRaw() {
        File root = AppPaths.downloads();
        if (root == null) return null;
        return new File(new File(root, safe(vodId)), safe(nid));
    }

    File partsDir() {
        File d = new File(dir(), "parts");
        AppPaths.mkdirs(d);
        return d;
    }

    String relPath(String fileName) {
        return "_downloads/" + safe(vodId) + "/" + safe(nid) + "/" + fileName;
    }

    /**
     * ASCII letters, digits, _ and - are kept, anything else becomes _, and the result is cut to
     * 48 characters, so "ep 1/a" becomes "ep_1_a". Null or empty input gives "0".
     */
    static String safe(String s) {
        if (s == null || s.length() == 0) return "0";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z') || c == '_' || c == '-';
            sb.append(ok ? c : '_');
        }
        String out = sb.toString();
        if (out.length() > 48) out = out.substring(0, 48);
        return out.length() == 0 ? "0" : out;
    }
}
