/*
 * Wraps HttpURLConnection for the downloader; open applies timeouts, redirect following, a fixed
 * User-Agent, identity encoding and an optional Referer, and every fetch method builds on it.
 * contentLength probes with HEAD, get reads a bounded prefix, getFully reads a whole body under a
 * size cap, and download streams to a file with Range resume and a cancelling progress callback.
 * Each fetch closes its stream and disconnects in finally; refererOf and resolve only rewrite URL
 * strings.
 */
package com.lanvodor.download;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 原生 HttpURLConnection 封装:支持重定向、Range 续传、流式输出。
 */
final class Http {
    /**
     * Milliseconds: 15 s to connect and 25 s of silence allowed between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 25000;
    static final String UA = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36 Html5Plus/1.0 BiliApp/1.0.0";

    private Http() {
    }

    static HttpURLConnection open(String url, String referer) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", UA);
        c.setRequestProperty("Accept", "*/*");
        // Identity asks for uncompressed bodies, so Content-Length and Range offsets count the raw
        // bytes that are written.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Connection", "keep-alive");
        if (referer != null && referer.length() > 0) {
            c.setRequestProperty("Referer", referer);
        }
        return c;
    }

    /** 取 Content-Length(探测不到返回 -1) */
    static long contentLength(String url, String referer) {
        // A non-2xx status, a missing length or any exception all give -1, so callers only test
        // for a positive value.
        HttpURLConnection c = null;
        try {
            c = open(url, referer);
            c.setRequestMethod("HEAD");
            int code = c.getResponseCode();
            if (code >= 200 && code < 300) {
                long len = c.getContentLength();
                return len > 0 ? len : -1;
            }
            return -1;
        } catch (Throwable e) {
            return -1;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** 读取最多约 max 字节(超出部分不再读取) */
    static byte[] get(String url, String referer, int max) throws IOException {
        HttpURLConnection c = null;
        InputStream in = null;
        try {
            c = open(url, referer);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("http_" + code);
            }
            in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(max, 64 * 1024));
            byte[] buf = new byte[16 * 1024];
            // The check runs before each read, so up to one 16 KiB read past max can be kept; a
            // max of 4096 may return 16 KiB.
            while (out.size() < max) {
                int r = in.read(buf);
                if (r <= 0) {
                    break;
                }
                out.write(buf, 0, r);
            }
            return out.toByteArray();
        } finally {
            close(in);
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** 读取完整响应体,超过 max 字节抛 too_large */
    static byte[] getFully(String url, String referer, int max) throws IOException {
        HttpURLConnection c = null;
        InputStream in = null;
        try {
            c = open(url, referer);
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("http_" + code);
            }
            in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[32 * 1024];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                // Checked after each write, so up to max plus one 32 KiB read is buffered before
                // too_large is thrown.
                if (out.size() > max) {
                    throw new IOException("too_large");
                }
            }
            return out.toByteArray();
        } finally {
            close(in);
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /** 流式下载,可续传:已有文件或 offset 大于 0 时按 Range 追加 */
    static void download(String url, String referer, File out, long offset, Progress progress) throws IOException {
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            // Resume point is the larger of the existing file length and offset; e.g. a 5 MB
            // partial file with offset 0 sends bytes=5242880-.
            long start = out.exists() ? out.length() : 0L;
            if (offset <= 0) offset = 0;
            if (start <= offset) start = offset;
            c = open(url, referer);
            if (start > 0) {
                c.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = c.getResponseCode();
            boolean resumed;
            // 206 appends to the file, while 200 sends the whole body, so the file is truncated
            // and counting restarts at zero.
            if (code == 206) {
                resumed = true;
            } else if (code == 200) {
                // 服务端不支持续传,从头覆盖
                start = 0;
                resumed = false;
            } else {
                throw new IOException("http_" + code);
            }
            long total = c.getContentLength();
            if (total > 0) {
                // A 206 Content-Length covers only the remaining bytes, so adding start gives the
                // full size for progress.
                if (resumed) total += start;
            } else {
                total = -1;
            }
            fos = new FileOutputStream(out, resumed);
            in = c.getInputStream();
            byte[] buf = new byte[64 * 1024];
            int r;
            long done = resumed ? start : 0L;
            while ((r = in.read(buf)) > 0) {
                fos.write(buf, 0, r);
                done += r;
                // A false return stops reading and throws aborted; the bytes written so far stay
                // in the file for a later resume.
                if (progress != null && !progress.onBytes(total, done)) {
                    throw new IOException("aborted");
                }
            }
            fos.flush();
        } finally {
            close(in);
            close(fos);
            if (c != null) {
                c.disconnect();
            }
        }
    }

    static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /** 取 URL 的协议与主机作为 Referer */
    static String refererOf(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost() + "/";
        } catch (Throwable e) {
            return "";
        }
    }

    /** 解析 m3u8 段/子清单 URI(处理相对/绝对) */
    static String resolve(String base, String ref) {
        // A null or blank ref returns base; http and https refs, matched case-insensitively, are
        // returned as they are.
        if (ref == null) return base;
        ref = ref.trim();
        if (ref.length() == 0) return base;
        String lower = ref.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return ref;
        }
        try {
            // Protocol-relative refs take base's scheme.
            if (ref.startsWith("//")) {
                URL u = new URL(base);
                return u.getProtocol() + ":" + ref;
            }
            URL u = new URL(base);
            if (ref.startsWith("/")) {
                // Root-relative refs keep base's host and any explicit port; the default port,
                // reported as -1, is omitted.
                return u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "") + ref;
            }
            // 相对路径
            String bp = u.getPath();
            int idx = bp.lastIndexOf('/');
            String dir = idx >= 0 ? bp.substring(0, idx + 1) : "/";
            return u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "") + dir + ref;
        } catch (Throwable e) {
            // If base cannot be parsed, ref is returned unchanged.
            return ref;
        }
    }

    /**
     * onBytes is called after each chunk with total -1 when the length is unknown; returning false
     * makes download throw aborted.
     */
    interface Progress {
        /** 返回 false 中断下载 */
        boolean onBytes(long total, long done);
    }
}
