/*
 * Drives the app's downloads page through the UniHost test host against a real kernel. It covers a
 * download handed over the way the index page does it, pause and resume, duplicate refusal,
 * deletion, falling back to a direct download when the kernel refuses a URL, and the clear-temp
 * confirmation. Each test gets a fresh loopback server with a gated path, a reset kernel and a
 * launched host activity. Rows are found by class and text in the node tree, taps fire click
 * events, and waits idle the main looper so page callbacks run while background jobs progress.
 */
package uni.UNIA890FD4

import android.os.Looper
import com.lanvodor.download.KernelTestSupport
import com.sun.net.httpserver.HttpServer
import io.dcloud.uniapp.extapi.navigateTo as uni_navigateTo
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.host.Node
import io.dcloud.uniapp.host.UniHost
import io.dcloud.uniapp.host.UniHostActivity
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsPageTest {
    /**
     * A fixed byte pattern, so a file assembled from resumed ranges can be compared byte for byte.
     */
    private val body = ByteArray(300 * 1024) { (it * 31 % 251).toByte() }
    private val gate = CountDownLatch(1)
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun setUp() {
        // Serves body (Range-aware); /gated/.. stops after 128 KB until the gate opens; /missing/.. is 404.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            val gated = ex.requestURI.path.startsWith("/gated")
            try {
                if (ex.requestURI.path.startsWith("/missing")) {
                    ex.sendResponseHeaders(404, -1)
                } else {
                    val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                    if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                    // A resumed request gets 206 with Content-Range; from 131,072 it sends the
                    // remaining 176,128 bytes.
                    ex.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                    var at = from
                    // Only a fresh gated request stops after 128 KB, waiting up to 10 s for the
                    // gate before sending the rest; a resumed one is sent whole.
                    if (gated && from == 0) {
                        ex.responseBody.write(body, 0, 128 * 1024)
                        ex.responseBody.flush()
                        gate.await(10, TimeUnit.SECONDS)
                        at = 128 * 1024
                    }
                    ex.responseBody.write(body, at, body.size - at)
                }
            } catch (_: Exception) {
            } finally {
                ex.close()
            }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        KernelTestSupport.resetKernel()
        LoopbackSettings.use()
        Robolectric.buildActivity(UniHostActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Opening the gate releases any handler still blocked, so none is left waiting out its 10
        // s.
        gate.countDown()
        server.stop(0)
        UniHost.reset()
        LoopbackSettings.clear()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            // The failure carries UniHost.dump(), so the page's state shows in the report.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what:\n" + UniHost.dump())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** Hands a download over the way the index page does and opens the downloads page. */
    private fun handOver(url: String, title: String, vodId: String, nid: String) {
        setDownloadArgs(DownloadArgs(url, title, vodId, nid, "EP1"))
        uni_navigateTo(NavigateToOptions(url = "/pages/downloads/downloads"))
        // Runs the navigation and the page's mount work queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The row (class item) showing title. */
    private fun row(title: String): Node? = UniHost.findAllByClass("item").firstOrNull { r -> r.all().any { it.text == title } }

    private fun status(title: String): String = row(title)!!.all().first { "item-sub" in it.classes }.text!!

    private fun tap(title: String, label: String) {
        // Matches the "op" node whose subtree carries the label, so the text may sit in a child
        // node.
        UniHost.fire(row(title)!!.all().first { n -> "op" in n.classes && n.all().any { it.text == label } }, "click")
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun root(): File = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!.parentFile, "downloads")

    @Test
    fun handedOverDownloadRunsInKernelAndPlays() {
        handOver("$base/v.mp4", "Film A", "9", "1")
        assertNotNull(row("Film A"))
        assertTrue(UniHost.findByClass("cap-tip-text")!!.text!!.startsWith("下载内核已就绪"))
        waitFor("done") { status("Film A") == "已完成，可离线播放" }
        tap("Film A", "播放")
        assertEquals("pages/player/player", UniHost.routeOf(UniHost.currentPage))
        val src = UniHost.findById("player")!!.props["src"] as String
        assertEquals("file://" + File(root(), "9/1/video.mp4").absolutePath, src)
        assertArrayEquals(body, File(src.removePrefix("file://")).readBytes())
    }

    @Test
    fun pauseStartAgainRemoveAndDuplicate() {
        handOver("$base/gated/v.mp4", "Film B", "v 2", "n.1")
        // 131,072 of 307,200 bytes is 42.67%, so the row shows 42% while the gate holds back the
        // rest.
        waitFor("progress") { status("Film B").startsWith("下载中 42%") }
        tap("Film B", "暂停")
        assertEquals("已暂停", status("Film B"))
        gate.countDown()
        // The kernel job ends on the pause once bytes flow again.
        KernelTestSupport.waitStatus("v_2_n_1", "paused")
        // Two seconds of looper time confirm that nothing restarts the paused task on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("已暂停", status("Film B"))
        tap("Film B", "开始")
        waitFor("done") { status("Film B") == "已完成，可离线播放" }
        // "v 2" and "n.1" are cleaned to v_2 and n_1, the same parts as the task id "v_2_n_1".
        val file = File(root(), "v_2/n_1/video.mp4")
        assertArrayEquals(body, file.readBytes())

        // The same vodId/nid again is refused with a toast and the list keeps one row.
        UniHost.back()
        // Same vodId and nid as the finished task, so it must be refused without adding a row.
        handOver("$base/v.mp4", "Film B again", "v 2", "n.1")
        assertEquals("任务已存在", UniHost.toasts.last())
        assertEquals(1, UniHost.findAllByClass("item").size)

        tap("Film B", "删除")
        assertNull(row("Film B"))
        assertNotNull(UniHost.find("暂无下载任务"))
        waitFor("file deleted") { !file.exists() }
        assertEquals(0, loadTasks().size)
    }

    @Test
    fun kernelRefusalFallsBackToDirectDownload() {
        // hlsIsReady() is always true here (the kernel boots from the Robolectric app), so the
        // kernel is made unavailable by its refusal: it takes only lower-case http(s) URLs.
        handOver(base.replace("http:", "HTTP:") + "/v.mp4", "Film C", "7", "3")
        assertEquals("下载内核不可用，改用系统下载", UniHost.toasts.last())
        waitFor("done") { status("Film C") == "已完成，可离线播放" }
        // The direct download's file path is kept under task id "7_3" and matches the path in the
        // stored task list.
        val path = downloadPathOf("7_3")
        assertArrayEquals(body, File(path).readBytes())
        assertEquals(path, loadTasks()[0].path)

        UniHost.back()
        handOver(base.replace("http:", "HTTP:") + "/missing/v.mp4", "Film D", "7", "4")
        waitFor("failure") { status("Film D") == "下载失败：HTTP 404" }
        // After the failure no task is left active.
        assertEquals("", activeTaskId())
    }

    @Test
    fun clearTempAsksFirst() {
        uni_navigateTo(NavigateToOptions(url = "/pages/downloads/downloads"))
        shadowOf(Looper.getMainLooper()).idle()
        // An hour-old part in a folder without a video is what clearing removes.
        val stale = File(root(), "old/1/parts/0.ts")
        stale.parentFile!!.mkdirs()
        stale.writeBytes(ByteArray(1000))
        stale.setLastModified(System.currentTimeMillis() - 3600_000)
        val btn = UniHost.findByClass("store-btn")!!
        UniHost.fire(btn, "click")
        // The button first opens a confirmation: answering false leaves the file, and true deletes
        // it and shows a toast.
        assertNotNull(UniHost.modal)
        UniHost.answerModal(false)
        assertTrue(stale.exists())
        UniHost.fire(btn, "click")
        UniHost.answerModal(true)
        assertFalse(stale.exists())
        assertEquals("已清理", UniHost.toasts.last())
    }
}
