/*
 * Downloads one task's video into its directory and finishes with either video.mp4 or video.ts. An
 * existing output over 1024 bytes ends the task at once. A non-HLS URL is streamed directly. An
 * HLS URL is resolved to a media playlist, its segments are fetched into the parts directory,
 * concatenated into video.merge.tmp, then remuxed to video.mp4, with the concatenation kept as
 * video.ts if remuxing fails. Pause and stop flags on the task are polled between steps through
 * checkState, and every failure ends in run's catch, which sets status to paused or error.
 */
package com.lanvodor.download;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HLS/直链下载流水线:
 * 解析 m3u8(含多码率) -> 逐段下载(断点续传/重试) -> 二进制拼接 TS -> 内置 MPEG-TS 重封装为 MP4。
 * 默认产出 video.mp4;remux 失败保底 video.ts。
 */
final class HlsDownloader {
    private static final String TAG = "BiliDl";
    /**
     * Playlist bodies are capped at 8 MiB; getFully throws too_large beyond this.
     */
    private static final int PLAYLIST_MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Cap applied to every single segment fetch, 128 MiB.
     */
    private static final int SEG_MAX_BYTES = 128 * 1024 * 1024;

    private HlsDownloader() {
    }

    /**
     * All throwables are caught here, so callers learn the outcome only from task.status,
     * task.error and task.path.
     */
    static void run(DlTask task) {
        try {
            File dir = task.dir();
            File mp4 = new File(dir, "video.mp4");
            File ts = new File(dir, "video.ts");
            // Outputs of 1024 bytes or less count as unfinished leftovers, and the download runs
            // again.
            if (mp4.exists() && mp4.length() > 1024) {
                done(task, "video.mp4", 0);
                return;
            }
            if (ts.exists() && ts.length() > 1024) {
                done(task, "video.ts", 0);
                return;
            }
            if (task.url == null || task.url.length() == 0) {
                throw new IOException("url_missing");
            }
            // Referer is the task URL's scheme and host, and it is reused for playlists, segments
            // and keys alike.
            task.referer = Http.refererOf(task.url);
            task.status = "downloading";
            task.error = "";
            DownloadManager.touch(task, true);

            // 判断是 m3u8 还是直链:探测内容头,或看 URL 是否含 .m3u8
            byte[] head = Http.get(task.url, task.referer, 4096);
            boolean looksHls = M3u8Parser.looksLikeM3u8(head)
                    || task.url.toLowerCase(Locale.US).contains(".m3u8");
            if (!looksHls) {
                // Non-HLS responses go through a .tmp file into video.mp4, with no segment count
                // passed to done.
                directDownload(task, mp4, task.referer);
                done(task, "video.mp4", 0);
                return;
            }

            // 解析播放列表(多码率时取最佳码率)
            M3u8Parser.Playlist playlist = loadPlaylist(task.url, task.referer);
            // A master playlist lists variants, not segments, so the chosen variant is loaded once
            // in its place; this is not repeated if that result is itself a master.
            if (playlist.master) {
                int best = playlist.bestVariantIndex();
                if (best < 0) throw new IOException("empty_playlist");
                String variantUrl = playlist.variants.get(best).uri;
                Log.i(TAG, "variant " + variantUrl);
                playlist = loadPlaylist(variantUrl, task.referer);
            }
            if (playlist.segments.size() == 0) {
                throw new IOException("empty_playlist");
            }
            Log.i(TAG, "segments=" + playlist.segments.size() + " task=" + task.taskId);

            // 播放列表指纹,变了就清旧分片
            checkPlaylistChanged(task, playlist);

            // 逐段下载(断点续传/重试 + 解密)
            fetchSegments(task, playlist, task.referer);

            // 二进制拼接 TS
            File chain = merge(task, playlist.segments.size());
            checkState(task);

            // 内置 MPEG-TS -> MP4 remux
            task.status = "merging";
            DownloadManager.touch(task, true);
            File mp4Out = new File(task.dir(), "video.mp4");
            boolean ok = false;
            try {
                // Remux errors are swallowed so the TS fallback below still runs.
                ok = TsRemuxer.remux(chain, mp4Out, task);
            } catch (Throwable e) {
                Log.e(TAG, "remux failed", e);
            }
            // A stop requested during remux aborts here, before any output is finalized or parts
            // deleted.
            checkState(task);
            if (ok && mp4Out.exists() && mp4Out.length() > 1024) {
                // 收尾:删除拼接文件与分片目录
                chain.delete();
                DownloadManager.deleteRecursive(task.partsDir());
                done(task, "video.mp4", playlist.segments.size());
            } else {
                // 保底:拼接结果作为成品 .ts
                mp4Out.delete();
                File tsOut = new File(task.dir(), "video.ts");
                if (tsOut.exists()) tsOut.delete();
                // renameTo can fail, for example across file systems; a byte copy then replaces
                // it.
                if (!chain.renameTo(tsOut)) {
                    copyFile(chain, tsOut);
                    chain.delete();
                }
                DownloadManager.deleteRecursive(task.partsDir());
                done(task, "video.ts", playlist.segments.size());
            }
        } catch (Throwable e) {
            // A stop leaves status paused with no error text and no touch call; a pause that
            // surfaced as an exception is also recorded as paused, followed by a touch.
            if (task.stop) {
                task.status = "paused";
                return;
            }
            if (task.paused) {
                task.status = "paused";
            } else {
                task.status = "error";
                task.error = DownloadManager.msg(e);
                Log.e(TAG, "run failed " + task.taskId, e);
            }
            DownloadManager.touch(task, true);
        }
    }

    /**
     * The body is decoded as UTF-8, and the playlist URL is passed along with the text.
     */
    private static M3u8Parser.Playlist loadPlaylist(String url, String referer) throws IOException {
        byte[] body = Http.getFully(url, referer, PLAYLIST_MAX_BYTES);
        return M3u8Parser.parse(new String(body, "UTF-8"), url);
    }

    // 播放列表指纹(分片数 + URI 串的 hashCode),变了就清分片目录,避免拼接错段
    private static void checkPlaylistChanged(DlTask task, M3u8Parser.Playlist playlist) {
        // Example: segments a, b, c build the string "3\na\nb\nc", whose hex hashCode is prefixed
        // with "3-". Any failure here is only logged, and the download continues with whatever
        // parts exist.
        try {
            File parts = task.partsDir();
            StringBuilder sb = new StringBuilder();
            sb.append(playlist.segments.size());
            for (int i = 0; i < playlist.segments.size(); i++) {
                sb.append('\n').append(playlist.segments.get(i).uri);
            }
            String fingerprint = playlist.segments.size() + "-" + Integer.toHexString(sb.toString().hashCode());
            File idFile = new File(parts, ".playlist.id");
            String old = readText(idFile);
            // A missing or empty id file means a first run: nothing is deleted and the fingerprint
            // is just recorded.
            if (old != null && old.length() > 0 && !old.equals(fingerprint)) {
                Log.w(TAG, "playlist changed, drop stale parts (" + old + " -> " + fingerprint + ")");
                DownloadManager.deleteRecursive(parts);
                // Recreated because the id file and the parts are written into it next.
                parts.mkdirs();
            }
            writeText(idFile, fingerprint);
        } catch (Throwable e) {
            Log.w(TAG, "playlist fingerprint failed", e);
        }
    }

    /**
     * Returns null for missing, empty or over-4096-byte files and on any read error; it reads
     * until full or end of stream and trims the result.
     */
    private static String readText(File f) {
        if (f == null || !f.exists() || f.length() <= 0 || f.length() > 4096) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            while (off < buf.length) {
                int r = in.read(buf, off, buf.length - off);
                if (r <= 0) break;
                off += r;
            }
            return new String(buf, 0, off, "UTF-8").trim();
        } catch (Throwable ignore) {
            return null;
        } finally {
            Http.close(in);
        }
    }

    /**
     * Overwrites the file; a failure is only logged, which leaves the next run without a
     * fingerprint to compare.
     */
    private static void writeText(File f, String text) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(text.getBytes("UTF-8"));
            out.flush();
        } catch (Throwable e) {
            Log.w(TAG, "write playlist fingerprint failed", e);
        } finally {
            Http.close(out);
        }
    }

    private static void fetchSegments(DlTask task, M3u8Parser.Playlist playlist, String referer) throws Exception {
        File parts = task.partsDir();
        int total = playlist.segments.size();
        task.total = total;
        task.done = 0;
        task.bytes = 0;
        DownloadManager.touch(task, true);
        // One HEAD on the first segment gives an early size guess, e.g. 2 MB times 300 segments is
        // 600 MB; estimateSize refines it as parts arrive.
        long firstLen = Http.contentLength(playlist.segments.get(0).uri, referer);
        if (firstLen > 0) {
            task.size = firstLen * total;
            task.sizeEst = true;
        }
        // Keys are cached per URI for this call only, so segments sharing one key URI fetch it
        // once.
        Map<String, byte[]> keyCache = new HashMap<String, byte[]>();
        for (int i = 0; i < total; i++) {
            checkState(task);
            M3u8Parser.Seg seg = playlist.segments.get(i);
            // Index 7 becomes 00007.ts, the same name merge builds when reading parts back.
            String name = String.format(Locale.US, "%05d.ts", i);
            File part = new File(parts, name);
            // Any non-empty part counts as complete, which holds because writeAtomic never leaves
            // a partial write under this name.
            if (part.exists() && part.length() > 0) {
                // 已存在的分片直接跳过(断点续传)
                task.done = i + 1;
                task.bytes += part.length();
                estimateSize(task, total);
                DownloadManager.touch(task, false);
                continue;
            }
            byte[] data = null;
            IOException last = null;
            // At most three attempts, waiting 800 ms and then 1600 ms between them; only
            // IOExceptions are retried.
            for (int attempt = 0; attempt < 3 && data == null; attempt++) {
                try {
                    data = Http.getFully(seg.uri, referer, SEG_MAX_BYTES);
                } catch (IOException e) {
                    last = e;
                    if (attempt < 2) sleepQuiet(800L * (attempt + 1));
                }
            }
            if (data == null) {
                throw last != null ? last : new IOException("segment_failed");
            }
            // AES-128 解密
            if (seg.keyUri != null && seg.keyUri.length() > 0) {
                byte[] key = keyCache.get(seg.keyUri);
                if (key == null) {
                    key = Http.getFully(seg.keyUri, referer, 4096);
                    keyCache.put(seg.keyUri, key);
                }
                // The IV is built from the segment's hex IV and its sequence number, and the key
                // is reused from the cache.
                byte[] iv = Aes128.iv(seg.ivHex, seg.seq);
                data = Aes128.decrypt(data, key, iv);
            }
            // 原子落盘(tmp + rename)避免半写
            writeAtomic(part, data);
            task.done = i + 1;
            task.bytes += data.length;
            estimateSize(task, total);
            DownloadManager.touch(task, false);
        }
        DownloadManager.touch(task, true);
    }

    /**
     * Extrapolates from the average part size, e.g. 40 MB over 10 of 50 segments gives 200 MB;
     * skipped while nothing is counted, to avoid dividing by zero.
     */
    private static void estimateSize(DlTask task, int total) {
        if (task.done > 0 && task.bytes > 0 && total > 0) {
            task.size = (long) ((double) task.bytes * total / task.done);
            task.sizeEst = true;
        }
    }

    /**
     * Writes file.tmp and renames it; if the rename fails, the target is deleted and the rename
     * tried once more before write_failed.
     */
    private static void writeAtomic(File file, byte[] data) throws IOException {
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(data);
            out.flush();
        } finally {
            Http.close(out);
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("write_failed");
            }
        }
    }

    /**
     * Throws segment_missing_N for an absent part, though an empty part is still concatenated;
     * afterwards bytes and size are the exact merged length.
     */
    private static File merge(DlTask task, int segCount) throws Exception {
        task.status = "merging";
        DownloadManager.touch(task, true);
        File parts = task.partsDir();
        File dir = task.dir();
        File tmp = new File(dir, "video.merge.tmp");
        // A leftover from an interrupted merge is discarded, since the stream below does not
        // append.
        if (tmp.exists()) tmp.delete();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[256 * 1024];
            for (int i = 0; i < segCount; i++) {
                checkState(task);
                File part = new File(parts, String.format(Locale.US, "%05d.ts", i));
                if (!part.exists()) throw new IOException("segment_missing_" + i);
                FileInputStream in = null;
                try {
                    in = new FileInputStream(part);
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                    }
                } finally {
                    Http.close(in);
                }
            }
            out.flush();
        } finally {
            Http.close(out);
        }
        task.bytes = tmp.length();
        task.size = tmp.length();
        task.sizeEst = false;
        DownloadManager.touch(task, true);
        return tmp;
    }

    /** 直链下载,可续传 */
    private static void directDownload(DlTask task, File target, String referer) throws Exception {
        // The .tmp file survives between runs, so Http.download resumes from its length with a
        // Range request.
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        Http.download(task.url, referer, tmp, 0, new Http.Progress() {
            @Override
            public boolean onBytes(long totalHint, long done) {
                // Returning false makes Http.download throw aborted, which run then records as
                // paused.
                if (task.stop) return false;
                if (task.paused) {
                    task.status = "paused";
                    DownloadManager.touch(task, true);
                    return false;
                }
                if (totalHint > 0) {
                    task.total = 100;
                    // Progress is a percentage with total 100, e.g. 30 MB of 120 MB gives done 25,
                    // clamped to 0..100.
                    task.done = (int) Math.max(0, Math.min(100, (done * 100L) / totalHint));
                    task.size = totalHint;
                    task.sizeEst = false;
                }
                task.bytes = done;
                DownloadManager.touch(task, false);
                return true;
            }
        });
        if (!tmp.renameTo(target)) {
            target.delete();
            if (!tmp.renameTo(target)) {
                throw new IOException("rename_failed");
            }
        }
        task.total = 100;
        task.done = 100;
    }

    /**
     * Sleeps in 250 ms steps while paused, setting status paused once, and throws aborted on stop;
     * after a pause it sets status back to downloading.
     */
    private static void checkState(DlTask task) throws IOException {
        while (task.paused && !task.stop) {
            if (!"paused".equals(task.status)) {
                task.status = "paused";
                DownloadManager.touch(task, true);
            }
            sleepQuiet(250);
        }
        if (task.stop) {
            throw new IOException("aborted");
        }
        if ("paused".equals(task.status)) {
            task.status = "downloading";
            DownloadManager.touch(task, false);
        }
    }

    /**
     * Returns early on interrupt without rethrowing it.
     */
    private static void sleepQuiet(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }

    private static void copyFile(File from, File to) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buf = new byte[256 * 1024];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
            }
            out.flush();
        } finally {
            Http.close(in);
            Http.close(out);
        }
    }

    /**
     * A segCount of 0 comes from the early-exit and direct paths, where done is set to total, or
     * both become 1 if total is unset; bytes and size are the finished file's real length.
     */
    private static void done(DlTask task, String fileName, int segCount) {
        task.status = "done";
        task.path = task.relPath(fileName);
        task.error = "";
        if (segCount > 0) {
            task.total = segCount;
            task.done = segCount;
        } else if (task.total <= 0) {
            task.total = 1;
            task.done = 1;
        } else {
            task.done = task.total;
        }
        try {
            task.bytes = new File(task.dir(), fileName).length();
            task.size = task.bytes;
        } catch (Throwable ignore) {
        }
        task.sizeEst = false;
        task.retry = 0;
        DownloadManager.touch(task, true);
        Log.i(TAG, "done " + task.taskId + " -> " + task.path);
    }
}
