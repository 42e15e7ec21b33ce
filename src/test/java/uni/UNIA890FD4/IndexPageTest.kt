/*
 * Drives the index page through the UniHost test host under Robolectric. A loopback HttpServer
 * serves two kinds of response: the remote config, which names a third site, and a fixed video
 * body for every other path. Each test launches UniHostActivity and advances the main Looper with
 * idle. It then fires web-view events (loading, load, error, message, download) at the node with
 * id "web" and checks the node tree, that node's src prop and the JavaScript the page sent into
 * UniHost.evalJs. setUp must finish before launch, because the app finds settings.json through the
 * uni.staticDir property that setUp sets.
 */
package uni.UNIA890FD4

import android.os.Looper
import com.lanvodor.download.KernelTestSupport
import com.sun.net.httpserver.HttpServer
import io.dcloud.uniapp.host.Node
import io.dcloud.uniapp.host.UniHost
import io.dcloud.uniapp.host.UniHostActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.utsArrayOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.DCloudUniWebView.UniWebViewDownloadEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewDownloadEventDetail
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEventDetail
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadEventDetail
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadingEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadingEventDetail
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEventDetail
import uts.sdk.modules.lanvodorHls.hlsTasks

/** The index page driven through the host; the remote config comes from a loopback server. */
@RunWith(RobolectricTestRunner::class)
class IndexPageTest {
    private val a = "https://site-a.example/"
    private val b = "https://site-b.example/"
    private val c = "https://site-c.example/"
    /**
     * 64 KiB filled with the repeating pattern it % 251; the tests compare downloaded file lengths
     * against video.size.
     */
    private val video = ByteArray(64 * 1024) { (it % 251).toByte() }
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var dir: File
    /**
     * A count of 0 lets the config handler answer at once. A test that sets a count of 1 holds the
     * config response until it counts down, with a 10 s cap. The field is volatile because the
     * server's handler threads read it while the test thread replaces it.
     */
    @Volatile private var configGate = CountDownLatch(0)

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool gives each exchange its own thread, so a config request parked at the gate
        // does not hold up the video requests.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            if (ex.requestURI.path == "/config.json") configGate.await(10, TimeUnit.SECONDS)
            // The config lists only c. The failover test relies on this when it expects c once a
            // and b have failed.
            val body = if (ex.requestURI.path == "/config.json") """{"sites":["$c"]}""".toByteArray() else video
            // The exact length is sent up front, so the client sees a Content-Length and not a
            // chunked body.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        dir = Files.createTempDirectory("static").toFile()
        // The local settings name a and b as the sites and point configUrl at this server.
        File(dir, "settings.json").writeText("""{"sites":["$a","$b"],"configUrl":"$base/config.json"}""")
        System.setProperty("uni.staticDir", dir.path)
        KernelTestSupport.resetKernel()
    }

    @After
    fun tearDown() {
        // Opens the gate before stop, so a handler thread still waiting on the config is released
        // instead of sitting out its 10 s.
        configGate.countDown()
        server.stop(0)
        System.clearProperty("uni.staticDir")
        dir.deleteRecursively()
        UniHost.reset()
    }

    private fun launch() {
        // setup() takes the activity through create, start and resume. Calling launch again within
        // one test builds a fresh activity on the same host, which the tests use to check what
        // survives a restart.
        Robolectric.buildActivity(UniHostActivity::class.java).setup()
    }

    /**
     * Runs every main-Looper task due within ms of Robolectric's paused clock, so the app's timers
     * fire without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls for up to 10 s of wall time. Each round advances the fake clock by 20 ms and sleeps 20
     * ms so background threads (HTTP, the kernel) can post their results; on timeout the assertion
     * fails with the label. Fake time also moves during a wait: for example, 50 rounds advance the
     * app's timers by 1 s.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            idle(20)
            Thread.sleep(20)
        }
    }

    /**
     * Fails the test with a NullPointerException if the page has no node with id web.
     */
    private fun web(): Node = UniHost.findById("web")!!
    private fun src() = web().props["src"]
    private fun failView() = UniHost.findByClass("fail")
    private fun loading(url: String) = UniHost.fire(web(), "loading", UniWebViewLoadingEvent(UniWebViewLoadingEventDetail(url)))
    private fun load(url: String) = UniHost.fire(web(), "load", UniWebViewLoadEvent(UniWebViewLoadEventDetail(url)))
    /**
     * Error code -2 with a DNS-failure description. Only the url varies, and the tests use it to
     * check whether an error belongs to the current site.
     */
    private fun error(url: String) = UniHost.fire(web(), "error", UniWebViewErrorEvent(UniWebViewErrorEventDetail(-2, "net::ERR_NAME_NOT_RESOLVED", url)))
    /**
     * Wraps the pairs as one object inside a UTS array, which is the detail shape a web-view
     * message carries.
     */
    private fun message(vararg kv: Pair<String, Any?>) =
        UniHost.fire(web(), "message", UniWebViewMessageEvent(UniWebViewMessageEventDetail(utsArrayOf(_uO(*kv)))))
    /**
     * Counts bridge injections (scripts that assign window.__lvBridge) and task pushes (scripts
     * calling onEvent('tasks') across everything evaluated so far.
     */
    private fun injects() = UniHost.evalJs.count { it.contains("window.__lvBridge={") }
    private fun pushes() = UniHost.evalJs.count { it.contains("onEvent('tasks'") }

    /** A bridge call from the page; the answer is the reply JSON inside the evalJS'd BridgeResult. */
    private fun call(target: String, value: String = "", extra: String = ""): UTSJSONObject {
        // Relies on the page answering during fire, so the last evaluated script is this call's
        // reply. For example, if that script is
        // onReply({"target":"status","reply":"{\"ok\":true}"}), the outer object is parsed, its
        // target is checked, and the reply string is parsed a second time into the returned
        // object.
        message("type" to "call", "target" to target, "value" to value, "extra" to extra)
        val js = UniHost.evalJs.last()
        val result = JSON.parseObject(js.substringAfter("onReply(").removeSuffix(")"))!!
        assertEquals(target, result.getString("target"))
        return JSON.parseObject(result.getString("reply")!!)!!
    }

    @Test
    fun splashMinimumCountdownSkipAndFallback() {
        launch()
        assertNotNull(UniHost.findByClass("splash"))
        assertNotNull(UniHost.find("跳过 5"))
        val spin0 = UniHost.findByClass("spin")!!.props["style"].toString()
        // At 1 s the first site reports loaded. By 1.9 s the splash is still up and not fading,
        // the countdown reads 4, and the spinner style has changed since launch. By 2.4 s the
        // splash is gone.
        idle(1000)
        load(a)
        // Loaded at 1 s, yet the splash stays its 2 s minimum while the countdown and spinner run.
        idle(900)
        assertNotNull(UniHost.findByClass("splash"))
        assertFalse("fade" in UniHost.findByClass("splash")!!.classes)
        assertNotNull(UniHost.find("跳过 4"))
        assertFalse(spin0 == UniHost.findByClass("spin")!!.props["style"].toString())
        idle(500)
        assertNull(UniHost.findByClass("splash"))

        // Not loaded: a broken image falls back to none, the countdown hides the splash by itself.
        launch()
        assertEquals("/static/splash.png", UniHost.findByClass("splash-img")!!.props["src"])
        UniHost.fire(UniHost.findByClass("splash-img")!!, "error")
        assertNull(UniHost.findByClass("splash-img"))
        assertNotNull(UniHost.findByClass("splash"))
        idle(5400)
        assertNull(UniHost.findByClass("splash"))

        // The skip button hides it at once.
        launch()
        // Skip adds the fade class at once, and 300 ms later the splash node is gone.
        UniHost.fire(UniHost.findByClass("skip")!!, "click")
        assertTrue("fade" in UniHost.findByClass("splash")!!.classes)
        idle(300)
        assertNull(UniHost.findByClass("splash"))
    }

    @Test
    fun sitesFailoverFailRetryWatchdogNetworkAndRemember() {
        // Holds the config response, so an error on a arrives while the config is still pending.
        configGate = CountDownLatch(1)
        launch()
        assertEquals(a, src())
        // The config is still in flight: the failure waits for it.
        error(a)
        idle(100)
        assertEquals(a, src())
        configGate.countDown()
        waitFor("next site after config") { src() == b }
        error(b)
        // The config has arrived by now, so the error on b switches straight to c. An error on c
        // then leaves no site and shows the fail view.
        assertEquals(c, src()) // the config's new site
        error(c)
        assertNotNull(failView())
        // Retry loads the same site again: src is cleared, then set back on the next tick.
        UniHost.fire(UniHost.find("重试")!!, "click")
        assertNull(failView())
        assertEquals("", src())
        idle(1)
        assertEquals(c, src())
        // No load event follows the retry, so within 15.1 s the watchdog shows the fail view with
        // its cannot-connect text.
        idle(15100) // never loads: the watchdog fails it
        assertNotNull(UniHost.find("无法连接站点"))
        // Reporting the network as connected again clears the fail view and reloads c in the same
        // two steps as retry.
        UniHost.setNetwork(true)
        assertNull(failView())
        assertEquals("", src())
        idle(1)
        assertEquals(c, src())
        load(c)
        // The last good site is remembered for the next start.
        launch()
        assertEquals(c, src())
    }

    @Test
    fun bridgeInjectDownloadsExternalLinksAndEvents() {
        launch()
        // loading injects the bridge once. Within 1.1 s it has been injected at least twice more,
        // because re-injection repeats until the page sends ready.
        loading(a)
        assertEquals(1, injects())
        idle(1100)
        assertTrue(injects() >= 3) // re-injected until the page says ready
        message("type" to "ready")
        // After ready, no timed re-injection happens, but a load still injects once more.
        val n = injects()
        idle(1100)
        assertEquals(n, injects())
        load(a)
        assertEquals(n + 1, injects())
        assertEquals(true, call("status").getBoolean("downloader"))

        // The web-view's download event opens the downloads page with the file's name as title.
        UniHost.fire(web(), "download", UniWebViewDownloadEvent(UniWebViewDownloadEventDetail("$base/v.mp4?t=1", "ua", "", "video/mp4", video.size)))
        assertEquals("pages/downloads/downloads", UniHost.routeOf(UniHost.currentPage))
        assertNotNull(UniHost.find("v.mp4"))
        UniHost.back()
        // A download message carries its own title, so the page shows Ep Two rather than a name
        // taken from the URL.
        message("type" to "download", "url" to "$base/e2.mp4", "title" to "Ep Two", "vodId" to "9", "nid" to "2", "ep" to "2")
        assertEquals("pages/downloads/downloads", UniHost.routeOf(UniHost.currentPage))
        assertNotNull(UniHost.find("Ep Two"))
        UniHost.back()

        // A link to another host asks first; cancel leaves it, confirm opens it outside.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // A link to another host opens a modal with the URL as content. Declining starts no
        // activity; confirming starts one whose data is that URL.
        message("type" to "open", "url" to "https://other.example/x")
        UniHost.answerModal(false)
        assertNull(app.nextStartedActivity)
        message("type" to "open", "url" to "https://other.example/x")
        assertEquals("https://other.example/x", UniHost.modal!!.content)
        UniHost.answerModal(true)
        assertEquals("https://other.example/x", app.nextStartedActivity.dataString)

        // Task events go to the page every few seconds while it shows, none while hidden.
        val p = pushes()
        // One task push arrives within 3.1 s while the app is shown, and none arrive across 7 s
        // while it is hidden.
        idle(3100)
        assertEquals(p + 1, pushes())
        UniHost.hideApp()
        idle(7000)
        assertEquals(p + 1, pushes())
    }

    @Test
    fun backInHistoryThenTipThenExit() {
        launch()
        load(a)
        // At depth 2, back goes to the web view's history (one recorded back call). At depth 1, it
        // makes no web call and shows the press-again-to-exit tip instead.
        message("type" to "nav", "url" to a + "v/1", "depth" to 2)
        UniHost.back()
        assertEquals(listOf("back"), UniHost.webviewCalls)
        message("type" to "nav", "url" to a, "depth" to 1)
        UniHost.back()
        assertEquals(1, UniHost.webviewCalls.size) // at home: no web back
        assertNotNull(UniHost.find("再按一次退出"))
        // The tip lasts under 2.1 s. A press after it has gone only shows the tip again, and a
        // second press within 500 ms of that exits.
        idle(2100) // the tip's time passes: the next press only shows the tip again
        assertNull(UniHost.findByClass("exit-tip"))
        UniHost.back()
        assertFalse(UniHost.exited)
        assertNotNull(UniHost.findByClass("exit-tip"))
        idle(500)
        UniHost.back()
        assertTrue(UniHost.exited)
    }

    @Test
    fun bridgeCallsAnswerKernelFiguresAndErrors() {
        launch()
        load(a)
        val st = call("status")
        assertEquals("1.2.0", st.getString("version"))
        assertEquals(true, st.getBoolean("ok"))

        // The extra JSON carries the title and ids, and the kernel names the task 7_1. waitFor
        // lets the real download from the loopback server finish.
        val add = call("add", "$base/v.mp4", """{"title":"Film","vodId":"7","nid":"1","ep":"1"}""")
        assertEquals(true, add.getBoolean("ok"))
        waitFor("kernel done") { hlsTasks().any { it.taskId == "7_1" && it.status == "done" } }
        val task = call("tasks").getArray<UTSJSONObject>("tasks")!!.single()
        assertEquals("7_1", task.getString("taskId"))
        assertEquals(100, task.getNumber("percent"))
        val file = call("files").getArray<UTSJSONObject>("files")!!.single()
        assertEquals("mp4", file.getString("ext"))
        // The saved file must hold the whole video body, byte count for byte count.
        assertEquals(video.size.toLong(), File(file.getString("path")!!).length())
        assertEquals(true, call("pause", "7_1").getBoolean("ok"))
        assertEquals(true, call("resume", "7_1").getBoolean("ok"))

        // remove: ids must all be strings; failed counts the ids it could not remove.
        val bad = call("remove", "[\"7_1\",3]")
        assertEquals(false, bad.getBoolean("ok"))
        assertEquals("bad_ids", bad.getString("error"))
        val rm = call("remove", "[\"7_1\",\"none_0\"]")
        assertEquals(1, rm.getNumber("removed"))
        assertEquals(1, rm.getNumber("failed"))
        assertTrue(hlsTasks().isEmpty())

        // The 5000 bytes written to web.bin must show up in the web cache figure. The check uses
        // at least 5000 because other cache content may add to it, and clearCache must free that
        // much and delete the file.
        val cacheFile = File(RuntimeEnvironment.getApplication().cacheDir, "web.bin").apply { writeBytes(ByteArray(5000)) }
        assertTrue(call("cache").getNumber("web")!!.toLong() >= 5000)
        val cleared = call("clearCache")
        assertTrue(cleared.getNumber("freed")!!.toLong() >= 5000)
        assertFalse(cacheFile.exists())

        val unknown = call("nope")
        assertEquals(false, unknown.getBoolean("ok"))
        assertEquals("unknown target: nope", unknown.getString("error"))
    }

    @Test
    fun ignoredPageEventsAndUrlRules() {
        launch()
        waitFor("config answered") { GenPagesIndexIndex.sites.contains(c) }
        // An error from a host other than the current site is ignored.
        error("https://ads.example/x") // another host's error
        assertEquals(a, src())
        error(a)
        assertEquals(b, src())
        // A load for a, which was just left, does not mark b as loaded, so the watchdog still
        // fails b.
        load(a) // a late load of the site just left does not count: the watchdog still fails b
        idle(15100)
        assertNotNull(UniHost.find("无法连接站点"))
        UniHost.fire(UniHost.find("重试")!!, "click")
        idle(1)
        load(b)
        // Once b has loaded, an error for it neither switches the site nor shows the fail view.
        error(b) // after the load, errors no longer switch
        assertEquals(b, src())
        assertNull(failView())

        // The normalised form drops the scheme, query, fragment and trailing slash.
        assertEquals("a.example/x", GenPagesIndexIndex.gen_normOf_fn("https://a.example/x/?q=1#top"))
        // The file name is the last path segment with the query and fragment dropped.
        assertEquals("v.mp4", GenPagesIndexIndex.gen_fileNameOf_fn("https://h.example/p/v.mp4?t=1#x"))
    }
}
