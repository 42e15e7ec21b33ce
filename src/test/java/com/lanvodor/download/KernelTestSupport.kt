/*
 * Gives the kernel and page tests a loopback HTTP server with a request log, polling waits that
 * also drive Robolectric's main looper, and an ffmpeg runner for fixtures. It also provides
 * resetKernel, which stops and forgets jobs held in DownloadManager and AppPaths statics. Tests
 * reset before or after starting tasks, then read task snapshots from hlsTasks; waitStatus returns
 * only once the job thread has ended too.
 */
package com.lanvodor.download

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.lanvodorHls.HlsTaskSnapshot
import uts.sdk.modules.lanvodorHls.hlsTasks
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Shared plumbing for the kernel tests: a loopback server, bounded waits, ffmpeg, kernel reset. */
object KernelTestSupport {
    /** The kernel keeps its registry in statics; stop last test's jobs and forget them so boot runs again. */
    @Suppress("UNCHECKED_CAST")
    fun resetKernel() {
        val tasks = field(DownloadManager::class.java, "TASKS").get(null) as MutableMap<String, DlTask>
        // Clearing paused alongside setting stop lets a job blocked on a pause see the stop and
        // end.
        synchronized(tasks) { tasks.values.forEach { it.stop = true; it.paused = false } }
        // Waiting before clearing keeps a previous test's job from writing into the next test's
        // folders.
        waitUntil("jobs stopped") { synchronized(tasks) { tasks.values.none { it.running } } }
        synchronized(tasks) { tasks.clear() }
        field(DownloadManager::class.java, "ready").set(null, false)
        field(DownloadManager::class.java, "appCtx").set(null, null)
        for (f in listOf("appBase", "docDir", "dlDir")) field(AppPaths::class.java, f).set(null, null)
    }

    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }

    /** Polls (idling the main looper) until [cond] holds, failing after [ms]. */
    fun waitUntil(what: String, ms: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Robolectric's paused main looper runs posted work only when idled. Advancing it 20
            // ms lets delayed callbacks fire, while the real sleep gives background job threads
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    fun snap(id: String): HlsTaskSnapshot? = hlsTasks().firstOrNull { it.taskId == id }

    fun waitStatus(id: String, status: String, ms: Long = 15000): HlsTaskSnapshot {
        waitUntil("$id $status (now ${snap(id)?.status} ${snap(id)?.error})", ms) { snap(id)?.status == status }
        // The status can flip before the job thread finishes, so this second wait makes files
        // final before the snapshot is returned.
        waitUntil("$id job end", ms) { DownloadManager.find(id)?.running != true }
        return snap(id)!!
    }

    fun run(vararg cmd: String): String {
        // Stderr is merged into stdout and read to the end before waiting, so the process cannot
        // stall on a full pipe.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = String(p.inputStream.readBytes())
        check(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) { cmd.joinToString(" ") + "\n" + out }
        return out
    }

    /** A 3 s, 160x120 (or [size]) stream cut into 1 s HLS segments numbered from 5; extra args pick codecs/keys. */
    fun makeHls(dir: File, vararg codec: String, size: String = "160x120"): File {
        dir.mkdirs()
        // At 10 frames per second, -g 10 puts a keyframe each second, letting the 1 s hls_time cut
        // clean segments. The codec args come before -f hls so they apply to the output.
        run("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=$size:rate=10",
            "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "3", "-g", "10", *codec, "-f", "hls", "-hls_time", "1",
            "-hls_list_size", "0", "-start_number", "5", "-hls_segment_filename", "$dir/seg%d.ts", "$dir/media.m3u8")
        return File(dir, "media.m3u8")
    }

    val H264_AAC = arrayOf("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac")

    fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.add("Content-Length", body.size.toString())
            ex.sendResponseHeaders(code, -1)
            return
        }
        // HttpServer takes 0 as a chunked body and -1 as no body, so an empty body uses -1.
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    /** HttpServer on 127.0.0.1 with a request log ("METHOD path range"). */
    class Server : AutoCloseable {
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val log = CopyOnWriteArrayList<String>()
        val base: String get() = "http://127.0.0.1:${http.address.port}"

        init {
            // A cached pool lets a handler blocked on a test's gate coexist with other requests.
            http.executor = Executors.newCachedThreadPool()
            http.start()
        }

        fun route(path: String, h: (HttpExchange) -> Unit) {
            http.createContext(path) { ex ->
                log.add("${ex.requestMethod} ${ex.requestURI.path} ${ex.requestHeaders.getFirst("Range") ?: ""}".trim())
                try { h(ex) } catch (_: Throwable) {} finally { ex.close() }
            }
        }

        fun file(path: String, body: ByteArray) = route(path) { send(it, 200, body) }

        /** Serves files of [dir] under [prefix]; missing files answer 404. */
        fun dir(prefix: String, dir: File) = route(prefix) { ex ->
            val f = File(dir, ex.requestURI.path.removePrefix(prefix))
            if (f.isFile) send(ex, 200, f.readBytes()) else send(ex, 404, ByteArray(0))
        }

        override fun close() = http.stop(0)
    }
}
