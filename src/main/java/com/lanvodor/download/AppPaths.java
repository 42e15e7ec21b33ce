/*
 * Resolves and caches the storage layout: a per-app base folder with a doc subfolder under an apps
 * root, and a shared downloads folder beside it, placed next to the external files directory when
 * one exists. init runs once and must come before base, doc and downloads, which return null until
 * then. The app id comes from a control XML asset, then an asset folder name, then the single app
 * folder on disk. Older download folders and the task file are moved into the new places.
 * appContext finds the running Application by reflection for callers without a Context.
 */
package com.lanvodor.download;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppPaths {

    private static final String TAG = "BiliDl";

    /**
     * Set only by init and shared by every caller.
     */
    private static File appBase;

    private static File docDir;

    private static File dlDir;

    private AppPaths() {}

    static synchronized void init(Context ctx) {
        // Later calls keep the first layout, even if they pass another Context.
        if (appBase != null) return;

        File ext = null;
        try {
            ext = ctx.getExternalFilesDir(null);
        } catch (Throwable ignore) {
        }

        // The roots live in the parent of the external files directory; the internal files
        // directory is used when external storage is missing, throws, or has no parent.
        File uniFs = ext != null ? ext.getParentFile() : ctx.getFilesDir();
        if (uniFs == null) uniFs = ctx.getFilesDir();

        File appsRoot = new File(uniFs, "apps");
        mkdirs(appsRoot);

        String appId = readAppId(ctx);
        if (appId == null || appId.length() == 0) appId = pickOnlyAppDirName(appsRoot);
        // The literal "app" is the last resort when neither the assets nor the disk yield an id.
        if (appId == null || appId.length() == 0) appId = "app";

        File base = new File(appsRoot, appId);
        // If the chosen id has no folder yet, an existing app folder found on disk is reused
        // instead.
        if (!base.isDirectory()) {
            File only = pickOnlyAppDir(appsRoot);
            if (only != null) base = only;
        }
        mkdirs(base);

        appBase = base;
        docDir = new File(base, "doc");
        // Downloads sit beside apps rather than inside the base, so every app id shares them.
        dlDir = new File(uniFs, "downloads");

        mkdirs(docDir);
        mkdirs(dlDir);

        // Migration runs after the fields are set because taskFile reads docDir.
        migrateLegacy(uniFs, base);

        Log.i(TAG, "appBase=" + appBase.getAbsolutePath()
                + " downloads=" + dlDir.getAbsolutePath());
    }

    private static void migrateLegacy(File uniFs, File base) {
        moveDownloads(new File(base, "downloads"), dlDir);
        moveDownloads(new File(uniFs, "lanvodor/downloads"), dlDir);
        try {
            File oldTask = new File(uniFs, "lanvodor/doc/downloads/plugin_tasks.json");
            File newTask = taskFile();
            // The task file is moved only when the new one is absent, so an existing task list is
            // never overwritten.
            if (oldTask.isFile() && !newTask.exists()) {
                mkdirs(newTask.getParentFile());
                if (oldTask.renameTo(newTask)) {
                    Log.i(TAG, "migrate tasks -> " + newTask.getAbsolutePath());
                }
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * A missing target gets the whole folder renamed in one step. Otherwise each child is renamed
     * into the target, skipping names already there, and the source is deleted only when all
     * children moved. Errors are swallowed so migration cannot stop init.
     */
    private static void moveDownloads(File from, File to) {
        try {
            if (from == null || to == null) return;
            if (!from.isDirectory()) return;
            if (from.getAbsolutePath().equals(to.getAbsolutePath())) return;

            if (!to.exists()) {
                mkdirs(to.getParentFile());
                if (from.renameTo(to)) {
                    Log.i(TAG, "migrate " + from.getAbsolutePath()
                            + " -> " + to.getAbsolutePath());
                }
                return;
            }

            File[] kids = from.listFiles();
            if (kids == null) return;
            boolean allOk = true;
            for (File k : kids) {
                File dst = new File(to, k.getName());
                if (dst.exists() || !k.renameTo(dst)) allOk = false;
            }
            if (allOk) {
                from.delete();
            }
            Log.i(TAG, "merge " + from.getAbsolutePath()
                    + " -> " + to.getAbsolutePath());
        } catch (Throwable ignore) {
        }
    }

    private static String pickOnlyAppDirName(File appsRoot) {
        File only = pickOnlyAppDir(appsRoot);
        return only != null ? only.getName() : "";
    }

    static File base() {
        return appBase;
    }

    static File doc() {
        return docDir;
    }

    static File downloads() {
        return dlDir;
    }

    /**
     * doc/downloads is created on each call so the returned file always has a parent to write
     * into.
     */
    static File taskFile() {
        File d = new File(docDir, "downloads");
        mkdirs(d);
        return new File(d, "plugin_tasks.json");
    }

    static void mkdirs(File f) {
        try {
            if (f != null && !f.exists()) f.mkdirs();
        } catch (Throwable ignore) {
        }
    }

    private static String readAppId(Context ctx) {
        String id = readAppIdFromControlXml(ctx);
        if (id != null && id.length() > 0) return id;

        try {
            String[] names = ctx.getAssets().list("apps");
            if (names != null) {
                for (String n : names) {
                    if (n == null) continue;
                    // The first entry made only of letters, digits and underscores wins, so asset
                    // list order decides among several.
                    if (n.matches("[A-Za-z0-9_]+")) return n;
                }
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    /**
     * Each candidate asset is read up to about 64 KB and searched for the id attribute of the
     * first msc element. A missing asset or no match moves on to the next candidate, and "" means
     * none was found.
     */
    private static String readAppIdFromControlXml(Context ctx) {
        String[] candidates = new String[]{
                "data/dcloud_control.xml",
                "dcloud_control.xml",
        };
        for (String path : candidates) {
            InputStream in = null;
            try {
                in = ctx.getAssets().open(path);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[2048];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                    if (bos.size() > 65536) break;
                }
                String xml = new String(bos.toByteArray(), "UTF-8");
                Matcher m = Pattern.compile(
                        "<msc[^>]*?\\sid\\s*=\\s*\"([^\"]+)\""
                ).matcher(xml);
                if (m.find()) {
                    return m.group(1);
                }
            } catch (Throwable ignore) {
            } finally {
                close(in);
            }
        }
        return "";
    }

    /**
     * Returns the single non-hidden subfolder of appsRoot. With zero or several, it returns the
     * first subfolder in listing order that contains www, hidden ones included, or null.
     */
    private static File pickOnlyAppDir(File appsRoot) {
        try {
            File[] dirs = appsRoot.listFiles();
            if (dirs == null) return null;
            File only = null;
            int cnt = 0;
            for (File d : dirs) {
                if (d == null || !d.isDirectory()) continue;
                String name = d.getName();
                if (name.startsWith(".")) continue;
                cnt++;
                only = d;
            }
            if (cnt == 1) return only;

            for (File d : dirs) {
                if (d == null || !d.isDirectory()) continue;
                File www = new File(d, "www");
                if (www.isDirectory()) return d;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    private static void close(InputStream in) {
        if (in == null) return;
        try {
            in.close();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Tries ActivityThread.currentApplication, then currentActivityThread().getApplication().
     * Failures are swallowed, and null means neither gave a Context.
     */
    static Context appContext() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Method currentApplication = at.getDeclaredMethod("currentApplication");
            currentApplication.setAccessible(true);
            Object ctx = currentApplication.invoke(null);
            if (ctx instanceof Context) return (Context) ctx;
        } catch (Throwable ignore) {
        }
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Method currentThread = at.getDeclaredMethod("currentActivityThread");
            currentThread.setAccessible(true);
            Object thread = currentThread.invoke(null);
            if (thread != null) {
                Method getApplication = thread.getClass().getDeclaredMethod("getApplication");
                getApplication.setAccessible(true);
                Object ctx = getApplication.invoke(thread);
                if (ctx instanceof Context) return (Context) ctx;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }
}
