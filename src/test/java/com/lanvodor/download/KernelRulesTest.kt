/*
 * Checks the low-level rules that kernel jobs depend on by calling M3u8Parser, Aes128, Http,
 * TsRemuxer and SpsParser directly. Fixtures come from ffmpeg runs and from a loopback Server
 * whose request log shows which byte ranges and segments were fetched. The HLS resume case instead
 * runs a whole kernel task, which is why tearDown resets the kernel after every test.
 */
package com.lanvodor.download

import com.lanvodor.download.KernelTestSupport.H264_AAC
import com.lanvodor.download.KernelTestSupport.Server
import com.lanvodor.download.KernelTestSupport.makeHls
import com.lanvodor.download.KernelTestSupport.resetKernel
import com.lanvodor.download.KernelTestSupport.run
import com.lanvodor.download.KernelTestSupport.waitStatus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uts.sdk.modules.lanvodorHls.HlsAddOptions
import uts.sdk.modules.lanvodorHls.hlsAddTask
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/** The rules the kernel jobs rest on: playlist parsing, IVs, resume offsets, SPS sizes. */
@RunWith(RobolectricTestRunner::class)
class KernelRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun tearDown() = resetKernel()

    @Test fun playlistParsing() {
        // A byte-order mark and leading blanks before the tag are accepted. Any other text ahead
        // of it, as in the HTML case, makes the bytes not a playlist.
        assertTrue(M3u8Parser.looksLikeM3u8("\uFEFF #EXTM3U\n#EXT-X-VERSION:3".toByteArray()))
        assertFalse(M3u8Parser.looksLikeM3u8("<html>#EXTM3U".toByteArray()))
        val master = M3u8Parser.parse("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\"\nmid/index.m3u8\n" +
            "#EXT-X-STREAM-INF:RESOLUTION=1920x1080,BANDWIDTH=2500000\r\n/hi/index.m3u8?t=1\r\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2500000\nhttps://cdn.test/other.m3u8\n", "http://h.test:8080/a/b/master.m3u8?x=1")
        assertTrue(master.master)
        // Variant URIs resolve against the master URL. A relative path joins the /a/b/ directory.
        // A path starting with "/" replaces the whole path but keeps host and port, and carries
        // its own query. An absolute URL stays as it is. CRLF line ends parse like LF.
        assertEquals(listOf("http://h.test:8080/a/b/mid/index.m3u8", "http://h.test:8080/hi/index.m3u8?t=1", "https://cdn.test/other.m3u8"),
            master.variants.map { it.uri })
        // Two variants tie at 2,500,000 and the earlier one, index 1, is expected.
        assertEquals(1, master.bestVariantIndex())
        assertEquals(-1, M3u8Parser.parse("#EXTM3U\n", "http://h.test/x.m3u8").bestVariantIndex())

        // Sequence 7 numbers s0..s3 as 7..10. The key covers the segments after its tag until
        // METHOD=NONE, its quoted URI keeps the comma inside, and "//c.test/s3.ts" takes the
        // playlist's https scheme.
        val media = M3u8Parser.parse("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:4,\ns0.ts\n" +
            "#EXT-X-KEY:METHOD=AES-128,URI=\"k.key?a=1,2\",IV=0x0102\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\ns2.ts\n" +
            "#EXT-X-KEY:METHOD=NONE\n#EXTINF:4,\n//c.test/s3.ts\n#EXT-X-ENDLIST\n", "https://h.test/v/index.m3u8")
        assertFalse(media.master)
        assertEquals(listOf("https://h.test/v/s0.ts", "https://h.test/v/s1.ts", "https://h.test/v/s2.ts", "https://c.test/s3.ts"),
            media.segments.map { it.uri })
        assertEquals(listOf(null, "https://h.test/v/k.key?a=1,2", "https://h.test/v/k.key?a=1,2", null), media.segments.map { it.keyUri })
        assertEquals(listOf(null, "0x0102", "0x0102", null), media.segments.map { it.ivHex })
        assertEquals(listOf(7, 8, 9, 10), media.segments.map { it.seq })
    }

    @Test fun ivRules() {
        // An explicit IV is right-aligned in 16 bytes: "0x1A" gives fifteen zeros then 0x1A, and
        // the sequence number 9 plays no part.
        assertArrayEquals(ByteArray(15) + 0x1A.toByte(), Aes128.iv("0x1A", 9))
        // With no IV the sequence number is written big-endian: 258 = 0x0102 fills the last two
        // bytes.
        assertArrayEquals(ByteArray(14) + byteArrayOf(1, 2), Aes128.iv(null, 258))
        assertArrayEquals(ByteArray(14) + byteArrayOf(1, 2), Aes128.iv("0x", 258))
        val hex = "0123456789abcdef0123456789abcdef"
        val iv = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Of 34 hex digits after an upper-case "0X", only the last 32 (16 bytes) are kept, so the
        // leading FF is dropped.
        assertArrayEquals(iv, Aes128.iv("0XFF$hex", 0))
        // A segment under an explicit IV decrypts with it, whatever its sequence number.
        val seg = M3u8Parser.parse("#EXT-X-MEDIA-SEQUENCE:3\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\",IV=0x$hex\na.ts\n", "http://h.test/i.m3u8").segments[0]
        val key = Random(1).nextBytes(16)
        val plain = Random(2).nextBytes(1000)
        // Encrypting with the explicit IV rather than sequence 3 means decryption below only
        // matches if the IV string takes precedence; PKCS5 pads the 1000 bytes to 1008.
        val enc = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(plain)
        assertArrayEquals(plain, Aes128.decrypt(enc, key, Aes128.iv(seg.ivHex, seg.seq)))
    }

    @Test fun resumeOffsets() {
        val src = Random(7).nextBytes(10_000)
        val root = tmp.newFolder()
        makeHls(File(root, "h"), *H264_AAC)
        Server().use { srv ->
            srv.file("/r", src)
            // A server that ignores Range answers 200: the partial file is rewritten from 0.
            val f = tmp.newFile().apply { writeBytes(src.copyOf(3000)) }
            var total = 0L
            Http.download(srv.base + "/r", "", f, 0) { t, _ -> total = t; true }
            assertArrayEquals(src, f.readBytes())
            assertEquals(10_000L, total)
            assertEquals(listOf("GET /r bytes=3000-"), srv.log)

            // HLS resumes from the parts on disk: a kept part is not fetched again.
            srv.dir("/hls/", root)
            resetKernel()
            AppPaths.init(RuntimeEnvironment.getApplication())
            // makeHls numbers segments from 5, so part 00000.ts stands for seg5; copying its bytes
            // into downloads/res/1 makes that segment look already fetched.
            File(AppPaths.downloads(), "res/1/parts/00000.ts").apply { parentFile!!.mkdirs(); writeBytes(File(root, "h/seg5.ts").readBytes()) }
            assertTrue(hlsAddTask(HlsAddOptions(srv.base + "/hls/h/media.m3u8", "res", "1", "", "")).ok)
            assertEquals("downloads/res/1/video.mp4", waitStatus("res_1", "done").path)
            assertFalse(srv.log.toString(), srv.log.contains("GET /hls/h/seg5.ts"))
            assertTrue(srv.log.contains("GET /hls/h/seg6.ts"))
        }
    }

    @Test fun remuxFailsWhenThePayloadCannotBeWritten() {
        // A full disk: every write to the payload file fails.
        val dir = tmp.newFolder()
        makeHls(dir, *H264_AAC)
        // Every write to /dev/full fails with "no space left", so the symlink turns each payload
        // write into an IOException; this needs a host that has that device.
        Files.createSymbolicLink(File(dir, "payload.bin").toPath(), Paths.get("/dev/full"))
        assertThrows(IOException::class.java) { TsRemuxer.remux(File(dir, "seg5.ts"), File(dir, "out.mp4"), null) }
    }

    /** The SPS of a one-frame libx264 encode with [args]. */
    private fun sps(size: String, vararg args: String): ByteArray {
        val f = File(tmp.root, "$size.h264")
        run("ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=$size:rate=1",
            "-frames:v", "1", *args, "-c:v", "libx264", "-f", "h264", f.path)
        val b = f.readBytes()
        // Finds the first 00 00 01 start code followed by NAL type 7 and begins just after the
        // code. The result therefore starts with the NAL header byte, as in the 0x67 case in
        // spsSizes.
        var i = (0 until b.size - 3).first { b[it] == 0.toByte() && b[it + 1] == 0.toByte() && b[it + 2] == 1.toByte() && (b[it + 3].toInt() and 0x1F) == 7 } + 3
        val start = i
        // The SPS ends at the next 00 00 01, or at 00 00 00, which covers a four-byte start code's
        // leading zero.
        while (i + 3 < b.size && !(b[i] == 0.toByte() && b[i + 1] == 0.toByte() && (b[i + 2] == 1.toByte() || b[i + 2] == 0.toByte()))) i++
        return b.copyOfRange(start, i)
    }

    @Test fun spsSizes() {
        assertArrayEquals(intArrayOf(160, 120), SpsParser.size(sps("160x120", "-pix_fmt", "yuv420p"), null))
        // Interlaced coding makes heights count in pairs of macroblock rows, and 4:2:2 changes the
        // crop units; 1080 must still come out of 1088 coded rows.
        assertArrayEquals(intArrayOf(1920, 1080), SpsParser.size(sps("1920x1080", "-pix_fmt", "yuv422p", "-x264-params", "interlaced=1"), null))
        // 4:4:4 with cqm=jvt writes scaling matrices that the parser has to step over before the
        // size fields.
        assertArrayEquals(intArrayOf(100, 50), SpsParser.size(sps("100x50", "-pix_fmt", "yuv444p", "-x264-params", "cqm=jvt"), null))
        assertNull(SpsParser.size(byteArrayOf(0x67, 0x42, 0), null))
    }
}
