/*
 * Tests drive the lanvodorHls API against a local HTTP server from KernelTestSupport and wait on
 * task snapshots by id, which is vodId and nid joined by an underscore. The kernel holds state
 * across calls, so resetKernel runs before and after each test. Pauses are timed with latches that
 * keep a server response blocked until the test has acted.
 */
package com.lanvodor.download

import com.lanvodor.download.KernelTestSupport.H264_AAC
import com.lanvodor.download.KernelTestSupport.Server
import com.lanvodor.download.KernelTestSupport.makeHls
import com.lanvodor.download.KernelTestSupport.resetKernel
import com.lanvodor.download.KernelTestSupport.run
import com.lanvodor.download.KernelTestSupport.send
import com.lanvodor.download.KernelTestSupport.snap
import com.lanvodor.download.KernelTestSupport.waitStatus
import com.lanvodor.download.KernelTestSupport.waitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uts.sdk.modules.lanvodorHls.HlsAddOptions
import uts.sdk.modules.lanvodorHls.hlsAddTask
import uts.sdk.modules.lanvodorHls.hlsAutoResume
import uts.sdk.modules.lanvodorHls.hlsPause
import uts.sdk.modules.lanvodorHls.hlsResume
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** HLS download, direct download with Range resume, pause/resume and requeue at boot. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() = resetKernel()

    @After fun tearDown() = resetKernel()

    /**
     * Fails the test at once if the kernel rejects the task.
     */
    private fun add(url: String, vod: String, nid: String) =
        assertTrue(hlsAddTask(HlsAddOptions(url, vod, nid, "Title", "EP")).ok)

    @Test fun encryptedHlsBecomesMp4AndUnremuxableStreamTs() {
        val root = tmp.newFolder()
        // A 16-byte key, the size AES-128 needs.
        File(root, "key.bin").writeBytes(ByteArray(16) { (it * 7 + 3).toByte() })
        // Key-info layout: the key URI written into the playlist, then the local key file.
        val info = File(root, "keyinfo").apply { writeText("/hls/key.bin\n$root/key.bin\n") }
        val media = makeHls(File(root, "v"), *H264_AAC, "-hls_key_info_file", info.path)
        assertTrue(media.readText().contains("METHOD=AES-128"))
        // A master playlist with one variant, so the kernel must follow it to the encrypted media
        // playlist.
        File(root, "master.m3u8").writeText("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=200000,CODECS=\"avc1.64000c,mp4a.40.2\"\nv/media.m3u8\n")
        // An MPEG-2 video and MP2 audio stream, which the test expects to be kept as .ts.
        makeHls(File(root, "m2"), "-c:v", "mpeg2video", "-c:a", "mp2")
        Server().use { srv ->
            srv.dir("/hls/", root)
            add(srv.base + "/hls/master.m3u8", "vod1", "1")
            val s = waitStatus("vod1_1", "done", 20000)
            // path is relative, and absPath is used to read the file.
            assertEquals("downloads/vod1/1/video.mp4", s.path)
            val probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width:format=duration", "-of", "default=nw=1", s.absPath)
            assertTrue(probe, probe.contains("codec_type=video") && probe.contains("width=160") && probe.contains("codec_type=audio"))
            // Expects a duration of 3.0 s within 0.3 s.
            assertEquals(3.0, Regex("duration=([0-9.]+)").find(probe)!!.groupValues[1].toDouble(), 0.3)
            // The parts folder beside the output must be gone once the task is done.
            assertFalse(File(File(s.absPath).parentFile, "parts").exists())

            add(srv.base + "/hls/m2/media.m3u8", "vod1", "2")
            assertEquals("downloads/vod1/2/video.ts", waitStatus("vod1_2", "done").path)

            // The size changes mid-way while the PPS bytes stay the same: one avcC can't describe it.
            makeHls(File(root, "small"), *H264_AAC)
            makeHls(File(root, "big"), *H264_AAC, size = "320x240")
            // Splices one segment of each size into one playlist, with an end marker.
            File(root, "sizes.m3u8").writeText("#EXTM3U\n#EXTINF:1,\nsmall/seg5.ts\n#EXTINF:1,\nbig/seg6.ts\n#EXT-X-ENDLIST\n")
            add(srv.base + "/hls/sizes.m3u8", "vod1", "3")
            assertEquals("downloads/vod1/3/video.ts", waitStatus("vod1_3", "done").path)
        }
    }

    @Test fun directDownloadResumesWithRange() {
        val src = Random(2).nextBytes(300_000)
        val gate = CountDownLatch(1)
        Server().use { srv ->
            srv.route("/f.bin") { ex ->
                val range = ex.requestHeaders.getFirst("Range")
                if (range != null) {
                    // Handles only the open form: "bytes=100000-" gives 100000, and the reply
                    // carries Content-Range "bytes 100000-299999/300000".
                    val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                    ex.responseHeaders.add("Content-Range", "bytes $from-${src.size - 1}/${src.size}")
                    send(ex, 206, src.copyOfRange(from, src.size))
                } else {
                    // The first 100 kB, then hold the rest until the test has paused the task.
                    ex.sendResponseHeaders(200, src.size.toLong())
                    ex.responseBody.write(src, 0, 100_000)
                    ex.responseBody.flush()
                    gate.await(10, TimeUnit.SECONDS)
                    ex.responseBody.write(src, 100_000, src.size - 100_000)
                }
            }
            add(srv.base + "/f.bin", "vod2", "1")
            // Pausing only after 100 kB has arrived makes sure the kept part is not empty.
            waitUntil("first 100 kB") { (snap("vod2_1")?.bytes?.toLong() ?: 0) >= 100_000 }
            hlsPause("vod2_1")
            // The gate opens after the pause, so the rest of the body arrives while the task is
            // pausing.
            gate.countDown()
            waitStatus("vod2_1", "paused")
            val kept = File(DownloadManager.find("vod2_1")!!.dirRaw(), "video.mp4.tmp").length()
            // The .tmp file must hold at least the first 100 kB but less than the whole file.
            assertTrue("$kept", kept >= 100_000 && kept < src.size)
            hlsResume("vod2_1")
            val s = waitStatus("vod2_1", "done")
            assertArrayEquals(src, File(s.absPath).readBytes())
            // The resumed request must start exactly at the kept size, which shows a Range resume
            // rather than a restart.
            assertTrue(srv.log.toString(), srv.log.contains("GET /f.bin bytes=$kept-"))
        }
    }

    @Test fun pauseResumeAndRequeueAtBoot() {
        val root = tmp.newFolder()
        makeHls(File(root, "p"), *H264_AAC)
        val gate = CountDownLatch(1)
        Server().use { srv ->
            srv.dir("/hls/", root)
            // seg6.ts is answered by this handler, which blocks until the gate opens.
            srv.route("/hls/p/seg6.ts") { gate.await(10, TimeUnit.SECONDS); send(it, 200, File(root, "p/seg6.ts").readBytes()) }
            add(srv.base + "/hls/p/media.m3u8", "vod3", "1")
            waitUntil("second segment asked") { srv.log.contains("GET /hls/p/seg6.ts") }
            hlsPause("vod3_1")
            gate.countDown()
            // The segment in flight at the pause is still finished and counted, giving two done.
            waitUntil("second part kept") { DownloadManager.find("vod3_1")!!.done == 2 }
            // Gives the kernel time to fetch more if the pause had failed; seg7 must never be
            // requested.
            Thread.sleep(600)
            assertEquals("paused", snap("vod3_1")!!.status)
            assertFalse(srv.log.toString(), srv.log.any { it.contains("seg7") })
            hlsResume("vod3_1")
            assertEquals("downloads/vod3/1/video.mp4", waitStatus("vod3_1", "done").path)

            // A restart: the saved task file holds an unfinished task, a retryable and a permanent error.
            srv.file("/d.bin", Random(3).nextBytes(5000))
            // Drops kernel state as a restart would, then points AppPaths at the test application
            // again.
            resetKernel()
            AppPaths.init(RuntimeEnvironment.getApplication())
            val tasks = JSONArray()
            // All three tasks fetch the same file, so only the status and error decide what
            // restarts.
            for ((nid, st, err) in listOf(Triple("1", "downloading", ""), Triple("2", "error", "http_500"), Triple("3", "error", "http_404"))) {
                tasks.put(JSONObject().put("taskId", "b_$nid").put("vodId", "b").put("nid", nid)
                    .put("url", srv.base + "/d.bin").put("status", st).put("error", err))
            }
            // Writes the task file in its version 1 form with a tasks array.
            AppPaths.taskFile().writeText(JSONObject().put("version", 1).put("tasks", tasks).toString())
            hlsAutoResume()
            // Checked right after auto-resume: the 404 task is not requeued.
            assertEquals("error", snap("b_3")!!.status)
            waitStatus("b_1", "done")
            waitStatus("b_2", "done")
            // The permanent error code is kept as it was saved.
            assertEquals("http_404", snap("b_3")!!.error)
        }
    }
}
