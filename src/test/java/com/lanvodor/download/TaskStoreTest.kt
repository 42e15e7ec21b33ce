/*
 * Works on finished direct downloads of one seeded 20,000-byte file: removing tasks singly or in
 * batches, the fields of a task snapshot, the storage totals with what clearTemp deletes, and
 * md5Of. Tasks are made through done(), which waits for the kernel job to end. setUp and tearDown
 * reset the kernel around a fresh loopback server.
 */
package com.lanvodor.download

import com.lanvodor.download.KernelTestSupport.Server
import com.lanvodor.download.KernelTestSupport.resetKernel
import com.lanvodor.download.KernelTestSupport.snap
import com.lanvodor.download.KernelTestSupport.waitStatus
import com.lanvodor.download.KernelTestSupport.waitUntil
import io.dcloud.uts.UTSArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.lanvodorHls.HlsAddOptions
import uts.sdk.modules.lanvodorHls.HlsNative
import uts.sdk.modules.lanvodorHls.hlsAbsPath
import uts.sdk.modules.lanvodorHls.hlsAddTask
import uts.sdk.modules.lanvodorHls.hlsClearTemp
import uts.sdk.modules.lanvodorHls.hlsRemove
import uts.sdk.modules.lanvodorHls.hlsRemoveMany
import uts.sdk.modules.lanvodorHls.hlsStorage
import uts.sdk.modules.lanvodorHls.hlsTasks
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random

/** Remove, snapshots, storage figures and clearTemp, md5Of, on finished direct downloads. */
@RunWith(RobolectricTestRunner::class)
class TaskStoreTest {
    private val body = Random(5).nextBytes(20_000)
    private lateinit var srv: Server

    @Before fun setUp() {
        resetKernel()
        srv = Server().apply { file("/v.mp4", body) }
    }

    @After fun tearDown() {
        srv.close()
        resetKernel()
    }

    /** Downloads /v.mp4 as task [id] and returns the finished folder. */
    private fun done(vod: String, nid: String, id: String = vod + "_" + nid): File {
        // The id must equal vodId + "_" + nid after the kernel cleans the names; callers whose
        // names get cleaned pass the expected id.
        assertEquals(id, hlsAddTask(HlsAddOptions(srv.base + "/v.mp4", vod, nid, "Title", "EP 1")).taskId)
        return File(waitStatus(id, "done").absPath).parentFile
    }

    @Test fun removeOneOrMany() {
        val dirs = (1..4).map { done("r", "$it") }
        // false keeps the files and true deletes them, so afterwards only dirs[0] still holds its
        // video.
        hlsRemove("r_1", false)
        hlsRemove("r_2", true)
        // Unknown ids are not counted: "nope" is skipped and the result is 1.
        assertEquals(1, hlsRemoveMany(UTSArray<String>().apply { add("r_3"); add("nope") }).toInt())
        assertEquals(1, HlsNative.removeMany("{\"ids\":[\"r_4\"]}"))
        assertTrue(hlsTasks().isEmpty())
        waitUntil("files removed") { !dirs[1].exists() && !dirs[2].exists() && !dirs[3].exists() }
        assertTrue(File(dirs[0], "video.mp4").isFile)
    }

    @Test fun snapshotsCarryDownloadsPathAndAbsPath() {
        // "第1部" becomes "_1_", and the id joins it to nid 2 with one more underscore.
        val dir = done("第1部", "2", "_1__2")
        val s = snap("_1__2")!!
        assertEquals(listOf("_1_", "2", "Title", "EP 1", srv.base + "/v.mp4", "done"), listOf(s.vodId, s.nid, s.title, s.epName, s.url, s.status))
        assertEquals("downloads/_1_/2/video.mp4", s.path)
        assertEquals(hlsAbsPath("第1部", "2", "video.mp4"), s.absPath)
        assertEquals(File(dir, "video.mp4").absolutePath, s.absPath)
        assertEquals(body.size.toLong(), s.bytes.toLong())
        assertEquals(body.size.toLong(), s.size.toLong())
        assertEquals(s.total.toInt(), s.done.toInt())
        assertNull(snap("missing"))
    }

    @Test fun storageFiguresAndClearTemp() {
        val root = done("s", "1").parentFile.parentFile
        val old = System.currentTimeMillis() - 3_600_000
        // lastModified is set after the write, since writing resets it.
        fun put(path: String, size: Int, time: Long = old) =
            File(root, path).apply { parentFile.mkdirs(); writeBytes(ByteArray(size)); setLastModified(time) }
        put("gone/1/parts/00000.ts", 1000)                    // no video: the whole folder goes
        put("kept/1/video.ts", 3000)
        put("kept/1/parts/00000.ts", 500)                     // parts of a finished video go
        put("kept/1/video.merge.tmp", 200)
        put("busy/1/parts/00000.ts", 400, System.currentTimeMillis()) // written just now: kept
        var st = hlsStorage()
        // videos 23,000 = 20,000 (s/1/video.mp4) + 3,000 (kept/1/video.ts); temp 2,100 = 1,000 +
        // 500 + 200 + 400; total is their sum; folders without a task count as neither tasks nor
        // done.
        assertEquals(listOf(23_000L, 2100L, 25_100L, 1L, 1L),
            listOf(st.videos, st.temp, st.total, st.tasks, st.done).map { it.toLong() })
        assertTrue(hlsClearTemp())
        assertFalse(File(root, "gone").exists())
        assertTrue(File(root, "kept/1/video.ts").isFile)
        st = hlsStorage()
        // Only the fresh 400-byte part under busy survives, so temp drops to 400 while videos
        // stay.
        assertEquals(listOf(23_000L, 400L), listOf(st.videos, st.temp).map { it.toLong() })
    }

    @Test fun md5OfHashesTheFile() {
        val f = File(done("m", "1"), "video.mp4")
        val want = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
        // The expected value is the lower-case hex MD5 of the contents; a missing file or an empty
        // path yields "" rather than an exception.
        assertEquals(want, DownloadManager.md5Of(f.path))
        assertEquals("", DownloadManager.md5Of(f.path + ".missing"))
        assertEquals("", DownloadManager.md5Of(""))
    }
}
