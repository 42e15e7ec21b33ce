/*
 * Keeps a saved registry of download tasks keyed by "vodId_nid" and runs each one on a two-thread
 * pool through HlsDownloader.run, returning results to callers as JSON strings. Most public entry
 * points call boot first; once an app context and a downloads directory exist, boot loads the task
 * file, sets ready and requeues interrupted or retryable tasks. The TASKS map is guarded by its
 * own monitor, and each task's running and paused flags by the task's monitor. Status changes are
 * written through save, which rewrites the whole map. Storage helpers walk the downloads root as
 * vodId/nid folders, counting video.mp4 or video.ts, parts/ and .tmp files.
 */
package com.lanvodor.download;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager {
    private static final String TAG = "BiliDl";
    /**
     * Insertion order is kept, so getTasks, the notification title and the saved file list tasks
     * in the order they were added or loaded. Its monitor also guards snapSeq.
     */
    private static final Map<String, DlTask> TASKS = new LinkedHashMap<String, DlTask>();
    /**
     * Only two downloads run at once; any further submitted jobs wait in the executor's queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);
    /**
     * Deletions get their own pool because deleteLater can wait up to 3 s for a job to end, and
     * that wait must not take a download slot.
     */
    private static final ExecutorService DEL_POOL = Executors.newFixedThreadPool(2);
    /**
     * Set only after load has run, and save does nothing while it is false.
     */
    private static volatile boolean ready = false;
    /**
     * boot is synchronized, and Java monitors are reentrant, so this flag is what stops a nested
     * call on the same thread from starting a second boot.
     */
    private static volatile boolean booting = false;
    /**
     * Filled in by boot; ensureService and ctx read it and see null until then.
     */
    private static Context appCtx = null;
    private static final Object SAVE_LOCK = new Object();
    // Snapshots are numbered under TASKS; a writer skips one older than the last one written.
    private static long snapSeq = 0, writtenSeq = 0;

    /**
     * A false result is not final, because boot runs again on every call until the context and
     * downloads directory are available.
     */
    public static boolean isReady() {
        boot();
        return ready;
    }

    public static String version() {
        return "1.2.0";
    }

    /**
     * Takes a JSON object with url, vodId, nid, title and epName, and returns {"taskId":...} or
     * {"error":...}. The id joins the safe forms of vodId and nid with an underscore, so if safe
     * leaves 12 and 3 unchanged the id is "12_3".
     */
    public static String addTask(String task) {
        try {
            boot();
            if (!ready) return err("context_unavailable");
            // A null or empty argument is parsed as {}, so it fails with url_required rather than
            // a parse error.
            JSONObject in = new JSONObject(task == null || task.length() == 0 ? "{}" : task);
            String url = opt(in, "url");
            if (url.length() == 0) return err("url_required");
            if (!url.startsWith("http://") && !url.startsWith("https://")) return err("bad_url");
            String vodId = DlTask.safe(opt(in, "vodId"));
            String nid = DlTask.safe(opt(in, "nid"));
            String taskId = vodId + "_" + nid;
            String title = opt(in, "title");
            String epName = opt(in, "epName");
            synchronized (TASKS) {
                DlTask old = TASKS.get(taskId);
                // Adding an existing id refreshes its metadata. A done task whose video file still
                // exists is left alone. A downloading or merging task keeps its job. Any other
                // state, including done with the file gone, is reset to pending and queued again.
                if (old != null) {
                    if (title.length() > 0) old.title = title;
                    if (epName.length() > 0) old.epName = epName;
                    old.url = url;
                    if ("done".equals(old.status) && existFile(old)) return ok(taskId);
                    if (!"downloading".equals(old.status) && !"merging".equals(old.status)) {
                        old.status = "pending";
                        old.error = "";
                        submit(old);
                    }
                    return ok(taskId);
                }
                DlTask t = new DlTask();
                t.taskId = taskId;
                t.vodId = vodId;
                t.nid = nid;
                t.title = title;
                t.epName = epName;
                t.url = url;
                t.status = "pending";
                t.path = "";
                t.error = "";
                t.updated = System.currentTimeMillis();
                TASKS.put(taskId, t);
                // Saved before the job is queued, so the new entry is on disk even if the process
                // ends before the download starts.
                save();
                Log.i(TAG, "addTask " + taskId + " " + url);
                submit(t);
            }
            return ok(taskId);
        } catch (Throwable e) { Log.e(TAG, "addTask failed", e); return err("add_failed:" + msg(e)); }
    }

    /**
     * Done and error tasks are ignored. Nothing here interrupts the worker thread; the flag is
     * left for the running job to read.
     */
    public static void pause(String taskId) {
        try {
            boot();
            DlTask t = find(taskId);
            if (t != null && !"done".equals(t.status) && !"error".equals(t.status)) {
                t.paused = true;
                // A task that is merging keeps that status while it is flagged as paused.
                if (!"merging".equals(t.status)) t.status = "paused";
                t.updated = System.currentTimeMillis();
                save();
            }
        } catch (Throwable e) { Log.e(TAG, "pause failed", e); }
    }

    /**
     * Done tasks cannot be resumed. An error task is cleared and queued again like a paused one.
     */
    public static void resume(String taskId) {
        try {
            boot();
            DlTask t = find(taskId);
            if (t != null && !"done".equals(t.status)) {
                // If no job is running, a new one is queued and the method returns at once; the
                // save then comes from that job's finally block.
                synchronized (t) { t.paused = false; t.stop = false; t.error = ""; if (!t.running) { t.status = "pending"; submit(t); return; } }
                // A job is still running here, for example one still winding down from a pause.
                // Marking it downloading lets submit's finally block see it as unpaused and queue
                // it again.
                if (!"merging".equals(t.status)) t.status = "downloading";
                t.updated = System.currentTimeMillis();
                save();
            }
        } catch (Throwable e) { Log.e(TAG, "resume failed", e); }
    }

    /**
     * An id missing from the registry can still have its folder deleted. The folder is rebuilt
     * from the id, so a leftover vodId/nid directory is removed even when no task exists.
     */
    public static void remove(String taskId, boolean deleteFiles) {
        try {
            boot();
            DlTask t; synchronized (TASKS) { t = TASKS.remove(taskId); }
            if (t == null) { if (deleteFiles) { final String[] parts = splitId(taskId); if (parts != null) DEL_POOL.execute(new Runnable() { public void run() { deleteTaskDir(parts[0], parts[1]); } }); } return; }
            // The stop flag keeps submit from queuing this task again, and the save drops it from
            // the task file.
            t.stop = true; t.paused = false; save();
            if (deleteFiles) deleteLater(t);
        } catch (Throwable e) { Log.e(TAG, "remove failed", e); }
    }

    /**
     * Accepts a JSON array of ids or an object with an "ids" array, and returns
     * {"ok":true,"removed":n}. Unknown ids are skipped and not counted. Unlike remove, files are
     * always deleted.
     */
    public static String removeMany(String ids) {
        int removed = 0; List<DlTask> rm = new ArrayList<DlTask>();
        try {
            boot();
            List<String> list = parseIds(ids);
            synchronized (TASKS) { for (String id : list) { DlTask t = TASKS.remove(id); if (t != null) { t.stop = true; t.paused = false; rm.add(t); } } removed = rm.size(); }
            if (removed > 0) save();
            for (DlTask t : rm) deleteLater(t);
            JSONObject out = new JSONObject(); out.put("ok", true); out.put("removed", removed); return out.toString();
        } catch (Throwable e) { Log.e(TAG, "removeMany failed", e); return err("remove_failed:" + msg(e)); }
    }

    /**
     * boot already requeues tasks on its first success. Each later call here runs the pass again,
     * and every such pass raises the retry count of each error task it retries.
     */
    public static void autoResume() {
        try {
            boot(); if (!ready) return; resumeInterrupted();
        } catch (Throwable e) { Log.e(TAG, "autoResume failed", e); }
    }

    /**
     * Only "1" or "true" in any letter case deletes files; null or anything else keeps them.
     */
    public static void removeTask(String taskId, String deleteFiles) {
        remove(taskId, "1".equals(deleteFiles) || "true".equalsIgnoreCase(deleteFiles));
    }

    /**
     * Returns an empty JSON array while not ready or on any failure, so callers always get a
     * parseable array.
     */
    public static String getTasks() {
        try {
            boot(); if (!ready) return "[]";
            JSONArray arr = new JSONArray();
            synchronized (TASKS) { for (DlTask t : TASKS.values()) arr.put(toJson(t)); }
            return arr.toString();
        } catch (Throwable e) { return "[]"; }
    }

    /**
     * Returns an empty string for a null or empty path, a non-file, a zero-length file or any read
     * error. Otherwise it returns 32 lowercase hex digits.
     */
    public static String md5Of(String path) {
        if (path == null || path.length() == 0) return "";
        FileInputStream in = null;
        try {
            File f = new File(path);
            if (!f.isFile() || f.length() <= 0) return "";
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            byte[] d = md.digest();
            char[] hex = "0123456789abcdef".toCharArray();
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (int i = 0; i < d.length; i++) {
                // Masking turns the signed byte into 0..255. For example, byte -89 becomes 167,
                // which gives hex[10] = 'a' from the high nibble and hex[7] = '7' from the low
                // one.
                int v = d[i] & 0xff;
                sb.append(hex[v >>> 4]);
                sb.append(hex[v & 15]);
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) { }
        }
    }

    // Returns {active, done, all, percent, title, error} for the notification.
    static String[] progressSnapshot() {
        // Paused and error tasks are not active. Error tasks are only counted, and the title comes
        // from the first active task, with its episode name appended when present.
        int all = 0; int active = 0; int done = 0; int error = 0; long expected = 0, bytes = 0; String title = "";
        synchronized (TASKS) {
            for (DlTask t : TASKS.values()) {
                all++;
                if ("done".equals(t.status)) { done++; continue; }
                if ("error".equals(t.status)) error++;
                if ("downloading".equals(t.status) || "merging".equals(t.status) || "pending".equals(t.status)) {
                    active++;
                    if (title.length() == 0) { title = t.title == null ? "" : t.title; if (t.epName != null && t.epName.length() > 0) title = title.length() > 0 ? title + " " + t.epName : t.epName; }
                    // Only tasks with a known size add to the byte totals, so the percent leaves
                    // out tasks whose size is not yet known.
                    if (t.size > 0) { expected += t.size; bytes += t.bytes; }
                }
            }
        }
        int percent = 0;
        // The percent stays between 1 and 99 while work remains. With expected 1000 and bytes 5 it
        // computes 0 and is raised to 1; with bytes 1000 it computes 100 and is capped at 99.
        if (expected > 0 && bytes > 0) { percent = (int)(bytes * 100L / expected); if (percent < 1) percent = 1; if (percent > 99) percent = 99; }
        else if (active > 0) percent = 1;
        return new String[] { String.valueOf(active), String.valueOf(done), String.valueOf(all), String.valueOf(percent), title, String.valueOf(error) };
    }

    private static void ensureService() {
        try {
            if (appCtx == null) return;
            Intent it = new Intent(appCtx, DownloadService.class);
            // From API 26 a background app must use startForegroundService, and Android then
            // requires the started service to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= 26) appCtx.startForegroundService(it);
            else appCtx.startService(it);
        } catch (Throwable e) { Log.w(TAG, "ensureService failed: " + msg(e)); }
    }

    /**
     * If the context or the downloads directory is missing, it returns without setting ready, so a
     * later call tries again. ready is set before resumeInterrupted because save does nothing
     * until then.
     */
    private static synchronized void boot() {
        if (ready || booting) return; booting = true;
        try {
            Context c = AppPaths.appContext(); if (c == null) return;
            appCtx = c;
            AppPaths.init(c); if (AppPaths.downloads() == null) return;
            load(); ready = true; resumeInterrupted();
        } catch (Throwable e) { Log.e(TAG, "boot failed", e); }
        finally { booting = false; }
    }

    /**
     * Downloading, merging and pending tasks go back to pending and are queued; submit skips any
     * whose job is still running. Error tasks are retried up to three times: a task at retry 2
     * goes to 3 and is not retried after that.
     */
    private static void resumeInterrupted() {
        List<DlTask> resume = new ArrayList<DlTask>();
        synchronized (TASKS) {
            for (DlTask t : TASKS.values()) {
                if ("downloading".equals(t.status) || "merging".equals(t.status) || "pending".equals(t.status)) { t.status = "pending"; resume.add(t); }
                else if ("error".equals(t.status) && t.retry < 3 && !permanentError(t.error)) { t.retry++; t.status = "pending"; t.error = ""; Log.i(TAG, "auto retry " + t.taskId + " #" + t.retry); resume.add(t); }
            }
        }
        // The reset statuses are saved once before queuing, instead of once per task.
        if (!resume.isEmpty()) save();
        for (DlTask t : resume) submit(t);
    }

    /**
     * Error messages starting with http_4, or containing bad_url, url_missing or empty_playlist,
     * are never retried automatically.
     */
    private static boolean permanentError(String e) { if (e == null) return false; String s = e.toLowerCase(); return s.startsWith("http_4") || s.contains("bad_url") || s.contains("url_missing") || s.contains("empty_playlist"); }
    /**
     * Waits up to 3 s for a running job, deletes the folder, then deletes again after 300 ms. The
     * second pass catches files written by a job that was still running when the wait ran out.
     */
    private static void deleteLater(final DlTask t) { DEL_POOL.execute(new Runnable() { public void run() { waitQuiet(t, 3000); deleteRecursive(t.dirRaw()); try { Thread.sleep(300); } catch (InterruptedException ignored) { } deleteRecursive(t.dirRaw()); } }); }
    /**
     * Removes the vodId/nid folder, then the vodId folder if nothing else is left in it.
     */
    private static void deleteTaskDir(String vodId, String nid) { try { File root = AppPaths.downloads(); if (root == null) return; deleteRecursive(new File(new File(root, DlTask.safe(vodId)), DlTask.safe(nid))); File p = new File(root, DlTask.safe(vodId)); String[] s = p.list(); if (s != null && s.length == 0) p.delete(); } catch (Throwable ignored) { } }
    /**
     * Splits at the first underscore and returns null when there is none or when it is the first
     * or last character. For example, "12_3_x" gives "12" and "3_x".
     */
    private static String[] splitId(String taskId) { if (taskId == null) return null; int i = taskId.indexOf('_'); if (i <= 0 || i >= taskId.length() - 1) return null; return new String[] { taskId.substring(0, i), taskId.substring(i + 1) }; }
    /**
     * Input that is neither an array nor an object with "ids" gives an empty list. Parse errors
     * are swallowed, and empty ids are skipped.
     */
    private static List<String> parseIds(String ids) { List<String> out = new ArrayList<String>(); try { String s = ids == null ? "" : ids.trim(); JSONArray arr = s.startsWith("[") ? new JSONArray(s) : (s.startsWith("{") ? new JSONObject(s).optJSONArray("ids") : null); if (arr != null) for (int i = 0; i < arr.length(); i++) { String id = arr.optString(i, ""); if (id != null && id.length() > 0) out.add(id); } } catch (Throwable ignored) { } return out; }

    /**
     * Stopped (removed) tasks are never queued. Setting running under the task lock makes sure at
     * most one job per task is queued or running.
     */
    static void submit(final DlTask t) {
        if (t.stop) return;
        synchronized (t) { if (t.running) return; t.running = true; }
        t.status = "pending"; ensureService();
        // A throw from the downloader becomes status "error" with its message, which
        // resumeInterrupted may retry later. The finally block always clears running and saves;
        // a job that a resume caught while it was ending on a pause is queued again.
        POOL.execute(new Runnable() { public void run() { try { HlsDownloader.run(t); } catch (Throwable e) { Log.e(TAG, "task failed " + t.taskId, e); t.status = "error"; t.error = msg(e); } finally { boolean again; synchronized (t) { t.running = false; again = !t.paused && "downloading".equals(t.status); } t.updated = System.currentTimeMillis(); save(); if (again) submit(t); } } });
    }
    /**
     * Returns null for a null id, so callers only have to check the result.
     */
    static DlTask find(String taskId) { if (taskId == null) return null; synchronized (TASKS) { return TASKS.get(taskId); } }
    /**
     * Copies the tasks so callers can iterate without holding the TASKS lock.
     */
    static List<DlTask> snapshot() { synchronized (TASKS) { return new ArrayList<DlTask>(TASKS.values()); } }
    /**
     * Saves at most once per 600 ms unless forced. Calls at 0, 300 and 700 ms save at 0 and 700;
     * lastSave starts at 0, so the first call always saves.
     */
    static void touch(DlTask t, boolean force) { long now = System.currentTimeMillis(); if (!force && now - t.lastSave < 600) return; t.lastSave = now; t.updated = now; save(); }
    /**
     * Either output name counts as a finished file.
     */
    private static boolean existFile(DlTask t) { File d = t.dir(); return new File(d, "video.mp4").exists() || new File(d, "video.ts").exists(); }
    /**
     * Polls every 50 ms. It returns when the job ends, when the deadline passes or when the thread
     * is interrupted, even if the job is still running.
     */
    private static void waitQuiet(DlTask t, long ms) { long deadline = System.currentTimeMillis() + ms; while (System.currentTimeMillis() < deadline) { synchronized (t) { if (!t.running) return; } try { Thread.sleep(50); } catch (InterruptedException e) { return; } } }

    /**
     * Sizes are in bytes. tasks and done come from the registry, while the sizes cover every
     * folder on disk, including folders with no task. On failure the counts gathered so far are
     * still returned as valid JSON.
     */
    public static String getStorageInfo() {
        long total = 0, video = 0, temp = 0; int tasks = 0, done = 0;
        try {
            boot(); List<DlTask> snap = snapshot(); tasks = snap.size();
            for (DlTask t : snap) if ("done".equals(t.status)) done++;
            File root = AppPaths.downloads();
            File[] children = root == null ? null : root.listFiles();
            if (children == null) children = new File[0];
            for (File p : children) {
                if (p == null || !p.isDirectory()) continue;
                File[] sub = p.listFiles();
                if (sub == null) continue;
                for (File d : sub) {
                    if (d == null || !d.isDirectory()) continue;
                    total += dirSize(d); video += videoSize(d); temp += tempSize(d);
                }
            }
        } catch (Throwable t) { Log.e(TAG, "getStorageInfo failed", t); }
        JSONObject o = new JSONObject();
        try { o.put("total", total); o.put("video", video); o.put("temp", temp); o.put("tasks", tasks); o.put("done", done); } catch (Throwable ignored) { }
        return o.toString();
    }

    /**
     * Registered tasks, and folders with parts or .tmp files changed in the last 30 minutes, are
     * skipped. A folder with no finished video is deleted whole; otherwise only parts/ and
     * top-level .tmp files are removed.
     */
    public static String clearTemp() {
        long freed = 0; 
        try {
            boot(); if (!ready) return "{\"ok\":false,\"error\":\"not_ready\",\"freed\":0}";
            Set<String> active = new HashSet<String>();
            synchronized (TASKS) { for (DlTask t : TASKS.values()) active.add(t.taskId); }
            File root = AppPaths.downloads();
            File[] children = root == null ? null : root.listFiles();
            if (children != null) {
                for (File vodDir : children) {
                    if (vodDir == null || !vodDir.isDirectory()) continue;
                    File[] sub = vodDir.listFiles();
                    if (sub == null) continue;
                    for (File taskDir : sub) {
                        if (taskDir == null || !taskDir.isDirectory()) continue;
                        String id = vodDir.getName() + "_" + taskDir.getName();
                        if (active.contains(id) || recentlyWritten(taskDir, 30 * 60 * 1000L)) continue;
                        File mp4 = new File(taskDir, "video.mp4");
                        File ts = new File(taskDir, "video.ts");
                        if (!mp4.isFile() && !ts.isFile()) {
                            // freed is measured before deleting, so it counts bytes even if a
                            // delete then fails.
                            freed += dirSize(taskDir);
                            deleteRecursive(taskDir);
                        } else {
                            freed += deleteTempIn(taskDir);
                        }
                    }
                    // A vodId folder left empty by the pass above is removed too.
                    String[] rest = vodDir.list(); if (rest != null && rest.length == 0) vodDir.delete();
                }
            }
        } catch (Throwable t) { Log.e(TAG, "clearTemp failed", t); }
        JSONObject o = new JSONObject();
        try { o.put("ok", true); o.put("freed", freed); } catch (Throwable ignored) { }
        return o.toString();
    }

    /**
     * Recursive total of file lengths; a missing file, or any error, counts as 0.
     */
    static long dirSize(File f) { if (f == null || !f.exists()) return 0; try { if (f.isFile()) return f.length(); long n = 0; File[] list = f.listFiles(); if (list != null) for (File c : list) n += dirSize(c); return n; } catch (Throwable ignored) { return 0; } }
    private static long videoSize(File d) { long n = 0; try { File mp4 = new File(d, "video.mp4"); File ts = new File(d, "video.ts"); if (mp4.isFile()) n += mp4.length(); if (ts.isFile()) n += ts.length(); } catch (Throwable ignored) { } return n; }
    /**
     * Temporary data means everything under parts/ plus .tmp files directly in the task folder.
     */
    private static long tempSize(File d) { long n = 0; try { File parts = new File(d, "parts"); if (parts.isDirectory()) n += dirSize(parts); File[] list = d.listFiles(); if (list != null) for (File f : list) if (f.isFile() && f.getName().endsWith(".tmp")) n += f.length(); } catch (Throwable ignored) { } return n; }
    /**
     * Looks only at the direct children of parts/ and at top-level .tmp files, so a recently
     * written video file does not mark the folder as recent.
     */
    private static boolean recentlyWritten(File d, long ms) { long now = System.currentTimeMillis(); try { File parts = new File(d, "parts"); if (parts.isDirectory()) { File[] pl = parts.listFiles(); if (pl != null) for (File f : pl) if (f != null && now - f.lastModified() < ms) return true; } File[] list = d.listFiles(); if (list != null) for (File f : list) if (f != null && f.isFile() && f.getName().endsWith(".tmp") && now - f.lastModified() < ms) return true; } catch (Throwable ignored) { } return false; }
    private static long deleteTempIn(File d) { long n = 0; try { File parts = new File(d, "parts"); if (parts.isDirectory()) { n += dirSize(parts); deleteRecursive(parts); } File[] list = d.listFiles(); if (list != null) for (File f : list) if (f.isFile() && f.getName().endsWith(".tmp")) { n += f.length(); f.delete(); } } catch (Throwable ignored) { } return n; }
    /**
     * Children are deleted first because File.delete fails on a directory that is not empty.
     */
    static void deleteRecursive(File f) { try { if (f == null || !f.exists()) return; if (f.isDirectory()) { File[] list = f.listFiles(); if (list != null) for (File c : list) deleteRecursive(c); } f.delete(); } catch (Throwable ignored) { } }

    /**
     * Null text fields become "" so the JSON always has string values. percent comes from
     * percentOf, not from a stored field.
     */
    private static JSONObject toJson(DlTask t) { JSONObject o = new JSONObject(); try { o.put("taskId", t.taskId); o.put("vodId", t.vodId); o.put("nid", t.nid); o.put("title", t.title == null ? "" : t.title); o.put("epName", t.epName == null ? "" : t.epName); o.put("url", t.url == null ? "" : t.url); o.put("status", t.status); o.put("total", t.total); o.put("done", t.done); o.put("bytes", t.bytes); o.put("path", t.path == null ? "" : t.path); o.put("error", t.error == null ? "" : t.error); o.put("size", t.size); o.put("percent", percentOf(t)); o.put("estimated", t.sizeEst); o.put("retry", t.retry); o.put("updated", t.updated); } catch (Throwable ignored) { } return o; }
    /**
     * Does nothing before boot has set ready, so the task file is never written until load has
     * run.
     */
    private static void save() {
        if (!ready) return;
        String text; long seq; synchronized (TASKS) { try { JSONArray arr = new JSONArray(); for (DlTask t : TASKS.values()) arr.put(toJson(t)); JSONObject root = new JSONObject(); root.put("version", 1); root.put("tasks", arr); text = root.toString(); seq = ++snapSeq; } catch (Throwable e) { return; } }
        // The JSON is built under the TASKS lock, and the file is written under SAVE_LOCK so
        // concurrent saves don't share the .tmp file; a snapshot older than the one on disk is
        // dropped, so a late writer can't put stale tasks back. Write-then-rename leaves the old
        // file whole if the write fails. If the rename fails, the target is deleted and the rename
        // tried once more.
        synchronized (SAVE_LOCK) { if (seq < writtenSeq) return; writtenSeq = seq; File tmp = new File(AppPaths.taskFile().getAbsolutePath() + ".tmp"); FileOutputStream out = null; try { out = new FileOutputStream(tmp); out.write(text.getBytes("UTF-8")); out.flush(); out.close(); out = null; File f = AppPaths.taskFile(); if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); } } catch (Throwable e) { Log.e(TAG, "save failed", e); } finally { try { if (out != null) out.close(); } catch (Throwable ignored) { } } }
    }
    /**
     * A missing file leaves the registry empty. Entries without a taskId are skipped, and missing
     * fields fall back to defaults such as status pending. A read or parse failure is logged and
     * adds no tasks.
     */
    private static void load() {
        File f = AppPaths.taskFile(); if (f == null || !f.exists()) return;
        FileInputStream in = null;
        try {
            in = new FileInputStream(f); ByteArrayOutputStream bo = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n; while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            JSONObject root = new JSONObject(new String(bo.toByteArray(), "UTF-8")); JSONArray arr = root.optJSONArray("tasks"); if (arr == null) return;
            synchronized (TASKS) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                    DlTask t = new DlTask();
                    t.taskId = o.optString("taskId", "");
                    if (t.taskId.length() == 0) continue;
                    t.vodId = o.optString("vodId", "0");
                    t.nid = o.optString("nid", "0");
                    t.title = o.optString("title", "");
                    t.epName = o.optString("epName", "");
                    t.url = o.optString("url", "");
                    t.status = o.optString("status", "pending");
                    t.total = o.optInt("total", 0);
                    t.done = o.optInt("done", 0);
                    t.bytes = o.optLong("bytes", 0);
                    t.size = o.optLong("size", 0);
                    t.retry = o.optInt("retry", 0);
                    t.path = o.optString("path", "");
                    t.error = o.optString("error", "");
                    t.updated = o.optLong("updated", 0);
                    TASKS.put(t.taskId, t);
                }
            }
        } catch (Throwable e) { Log.e(TAG, "load failed", e); } finally { try { if (in != null) in.close(); } catch (Throwable ignored) { } }
    }
    /**
     * Done tasks always show 100; others are capped at 99. For example, 37 of 40 segments gives
     * 3700 / 40 = 92, and 40 of 40 that are not yet done gives 99.
     */
    private static int percentOf(DlTask t) { if ("done".equals(t.status)) return 100; if (t.total > 0 && t.done > 0) return Math.max(0, Math.min(99, (int)(t.done * 100L / t.total))); return 0; }
    /**
     * A missing key gives "", and surrounding whitespace is trimmed.
     */
    private static String opt(JSONObject o, String key) { String s = o.optString(key, ""); return s == null ? "" : s.trim(); }
    static String ok(String taskId) { JSONObject o = new JSONObject(); try { o.put("taskId", taskId); } catch (Throwable ignored) { } return o.toString(); }
    /**
     * A null code becomes "unknown".
     */
    static String err(String code) { JSONObject o = new JSONObject(); try { o.put("error", code == null ? "unknown" : code); } catch (Throwable ignored) { } return o.toString(); }
    /**
     * Falls back to the exception's simple class name when there is no message, so error strings
     * are never empty.
     */
    static String msg(Throwable t) { if (t == null) return "unknown"; String m = t.getMessage(); return m == null || m.length() == 0 ? t.getClass().getSimpleName() : m; }
    /**
     * Null until boot has found an app context.
     */
    static Context ctx() { return appCtx; }
}
