/*
 * Keeps downloads running as a foreground service and mirrors DownloadManager progress in an
 * ongoing notification. onCreate enters the foreground and starts a main-looper ticker that polls
 * progressSnapshot every 1.2 s after a 0.6 s first delay. Each tick redraws the notification only
 * when the percent or the text changed. Once no task is active, the snapshot is unusable, or a
 * tick throws, the ticker stops re-posting. It then posts a completion notice if a task was ever
 * seen active, and stops the service.
 */
package com.lanvodor.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class DownloadService extends Service {

    private static final String TAG = "BiliDl";

    private static final String CHANNEL_ID = "lanvodor_download";

    private static final int NOTIFY_ID = 725456;

    /**
     * A separate id keeps the completion notice visible after stopForeground removes the ongoing
     * one.
     */
    private static final int DONE_NOTIFY_ID = 725457;

    private static final long TICK_MS = 1200;

    private Handler handler;

    private Runnable ticker;

    // 上一次上报的进度，避免通知抖动
    private int lastPct = -1;
    private String lastText = "";

    /**
     * Set once a tick sees an active task; without it the service stops silently.
     */
    private boolean hadActive = false;

    /**
     * Failed count from the latest snapshot, shown by the completion notice.
     */
    private int lastFailed = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        try {
            // Called at once with a placeholder so the service is foreground from the start; a
            // failure is only logged and the ticker still runs.
            startForeground(NOTIFY_ID, buildNotification(0, "准备下载"));
        } catch (Throwable t) {
            Log.w(TAG, "startForeground failed", t);
        }
        ticker = new Runnable() {
            @Override
            public void run() {
                boolean alive;
                try {
                    // Any exception from tick counts as finished.
                    alive = tick();
                } catch (Throwable t) {
                    alive = false;
                }
                if (!alive) {
                    stopSafely();
                    return;
                }
                try {
                    handler.postDelayed(this, TICK_MS);
                } catch (Throwable ignore) {
                }
            }
        };
        try {
            handler.postDelayed(ticker, 600);
        } catch (Throwable ignore) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Each start request re-asserts foreground with the last progress, or 0 before the
            // first update. START_NOT_STICKY keeps the system from recreating the service after a
            // kill.
            startForeground(NOTIFY_ID, buildNotification(lastPct < 0 ? 0 : lastPct,
                    lastText));
        } catch (Throwable ignore) {
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            if (handler != null && ticker != null) handler.removeCallbacks(ticker);
        } catch (Throwable ignore) {
        }
        handler = null;
        ticker = null;
        super.onDestroy();
    }

    /**
     * Snapshot slots used: 0 active count, 3 percent, 4 status text, 5 optional failed count. A
     * null or short array ends the service, and an unparsable p[0] leaves active at 0, which also
     * ends it.
     */
    private boolean tick() {
        String[] p = DownloadManager.progressSnapshot();
        if (p == null || p.length < 5) return false;
        int active = 0;
        int pct = 0;
        int failed = 0;
        try {
            active = Integer.parseInt(p[0]);
            pct = Integer.parseInt(p[3]);
            // 失败数只在前两项解析成功时读取
            try {
                if (p.length > 5) failed = Integer.parseInt(p[5]);
            } catch (Throwable ignore) {
            }
        } catch (Throwable ignore) {
        }

        if (active <= 0) {
            // The failed count from the last snapshot is kept before returning false, so
            // stopSafely can report it.
            lastFailed = failed;
            return false;
        }
        hadActive = true;
        lastFailed = failed;

        String text = p[4] == null ? "" : p[4];
        if (pct == lastPct && text.equals(lastText)) {
            return true;
        }
        lastPct = pct;
        lastText = text;

        try {
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFY_ID, buildNotification(pct, text));
        } catch (Throwable t) {
            Log.w(TAG, "notify failed", t);
        }
        return true;
    }

    /**
     * pct is clamped to 0–100. Empty text shows a fixed label; otherwise the content reads text ·
     * pct%, so "ep1" at 42 becomes "ep1 · 42%".
     */
    private Notification buildNotification(int pct, String text) {
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;
        String content = (text == null || text.length() == 0) ? "后台下载中"
                : (text + " · " + pct + "%");

        Notification.Builder b;
        // API 26 and up needs a channel id, so the channel is created first.
        if (Build.VERSION.SDK_INT >= 26) {
            ensureChannel();
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        b.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载视频")
                .setContentText(content)
                .setProgress(100, pct, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        setLaunchIntent(b);
        return b.build();
    }

    private void setLaunchIntent(Notification.Builder b) {
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                        Build.VERSION.SDK_INT >= 23
                                ? PendingIntent.FLAG_IMMUTABLE : 0);
                b.setContentIntent(pi);
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * With failed above zero the notice names the count of unfinished tasks; otherwise it reports
     * success. Auto-cancel removes it on tap.
     */
    private void notifyDone(int failed) {
        try {
            ensureChannel();
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                b = new Notification.Builder(this, CHANNEL_ID);
            } else {
                b = new Notification.Builder(this);
            }
            b.setSmallIcon(android.R.drawable.stat_sys_download_done);
            if (failed > 0) {
                b.setContentTitle("下载结束").setContentText("有 " + failed + " 个任务未能完成，可在下载列表重试");
            } else {
                b.setContentTitle("下载完成").setContentText("视频已下载完成，打开 App 即可观看");
            }
            b.setAutoCancel(true).setShowWhen(true);
            setLaunchIntent(b);
            Notification n = b.build();
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(DONE_NOTIFY_ID, n);
        } catch (Throwable t) {
            Log.w(TAG, "notifyDone failed", t);
        }
    }

    private void ensureChannel() {
        try {
            if (Build.VERSION.SDK_INT < 26) return;
            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // An existing channel is left as is, so the importance and silent sound below apply
            // only on first creation.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "视频下载",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignore) {
        }
    }

    private void stopSafely() {
        // The completion notice is posted before stopForeground(true) removes the ongoing one and
        // stopSelf ends the service.
        if (hadActive) notifyDone(lastFailed);
        try {
            stopForeground(true);
        } catch (Throwable ignore) {
        }
        try {
            stopSelf();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
