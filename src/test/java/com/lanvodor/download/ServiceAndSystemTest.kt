/*
 * Checks the Android side the kernel reaches: the foreground download service's notifications and
 * self-stop, and the plug-in's calls for cache size and clearing, free space, download paths and
 * external links. Robolectric records the service start instead of running it. The first test
 * therefore builds the service from the recorded intent and advances the main looper's clock so
 * notification updates run. Each test starts and ends with a kernel reset.
 */
package com.lanvodor.download

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.lanvodor.download.KernelTestSupport.Server
import com.lanvodor.download.KernelTestSupport.resetKernel
import com.lanvodor.download.KernelTestSupport.snap
import com.lanvodor.download.KernelTestSupport.waitStatus
import com.lanvodor.download.KernelTestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import uts.sdk.modules.lanvodorHls.HlsAddOptions
import uts.sdk.modules.lanvodorHls.hlsAbsPath
import uts.sdk.modules.lanvodorHls.hlsAddTask
import uts.sdk.modules.lanvodorHls.hlsCacheSize
import uts.sdk.modules.lanvodorHls.hlsClearCache
import uts.sdk.modules.lanvodorHls.hlsFreeSpace
import uts.sdk.modules.lanvodorHls.hlsIsReady
import uts.sdk.modules.lanvodorHls.hlsOpenExternal
import uts.sdk.modules.lanvodorHls.hlsVersion
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The download service the kernel starts, and the plug-in's system calls. */
@RunWith(RobolectricTestRunner::class)
class ServiceAndSystemTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetKernel()

    @After fun tearDown() = resetKernel()

    /**
     * On a null notification, toString gives "null" rather than throwing, so a missing
     * notification fails the equality with a readable value.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun serviceShowsProgressThenCompletionAndStops() {
        val gate = CountDownLatch(1)
        Server().use { srv ->
            srv.route("/big.mp4") { ex ->
                ex.sendResponseHeaders(200, 200_000)
                ex.responseBody.write(ByteArray(50_000))
                ex.responseBody.flush()
                if (ex.requestMethod == "GET" && gate.await(10, TimeUnit.SECONDS)) ex.responseBody.write(ByteArray(150_000))
            }
            assertTrue(hlsAddTask(HlsAddOptions(srv.base + "/big.mp4", "svc", "1", "Movie", "EP2")).ok)
            val intent = shadowOf(app).nextStartedService
            assertEquals(DownloadService::class.java.name, intent.component!!.className)
            // Start id 1 with no flags, as for a first start by the system.
            val controller = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
            val service = shadowOf(controller.get())
            assertNotNull(service.lastForegroundNotification)
            waitUntil("bytes flowing") { (snap("svc_1")?.bytes?.toLong() ?: 0) >= 50_000 }
            val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            // Advances the main looper's clock 1.3 s so delayed notification updates posted there
            // run before the read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
            // 50,000 of 200,000 bytes is 25%, shown after the title and episode name.
            assertEquals("Movie EP2 · 25%", text(nm.getNotification(725456)))
            assertFalse(service.isStoppedBySelf)

            gate.countDown()
            waitStatus("svc_1", "done")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
            // After the task is done and the looper has advanced, the service has stopped itself.
            assertTrue(service.isStoppedBySelf)
            assertEquals("下载完成", nm.getNotification(725457)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        }
    }

    @Test fun pluginSystemCalls() {
        assertTrue(hlsIsReady())
        assertEquals("1.2.0", hlsVersion())

        val before = hlsCacheSize().toLong()
        File(app.cacheDir, "web/a.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1000)) }
        assertEquals(before + 1000, hlsCacheSize().toLong())
        // Clearing returns the bytes it freed, empties the folder and keeps cacheDir itself.
        assertEquals(before + 1000, hlsClearCache().toLong())
        assertEquals(0L, hlsCacheSize().toLong())
        assertTrue(app.cacheDir.isDirectory)

        // 100 blocks in all, 50 free and 40 available; the figure counts the 40 available blocks
        // times the shadow's block size.
        ShadowStatFs.registerStats(app.filesDir, 100, 50, 40)
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, hlsFreeSpace().toLong())

        // Downloads live in a "downloads" folder beside the external files dir, not inside it.
        val root = File(app.getExternalFilesDir(null)!!.parentFile, "downloads")
        // An empty file name defaults to video.mp4, and each of the two non-ASCII characters in
        // the nid becomes an underscore.
        assertEquals(File(root, "v9/_1_/video.mp4").absolutePath, hlsAbsPath("v9", "第1集", ""))
        assertEquals(File(root, "v9/2/video.ts").absolutePath, hlsAbsPath("v9", "2", "video.ts"))

        // The link opens as ACTION_VIEW with the URL as data; NEW_TASK allows the start from a
        // non-activity context.
        assertTrue(hlsOpenExternal("https://example.org/page?a=1"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://example.org/page?a=1"), opened.data)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(hlsOpenExternal("ftp://example.org/x"))
        assertFalse(hlsOpenExternal(""))
    }
}
