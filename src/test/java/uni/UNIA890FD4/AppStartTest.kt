package uni.UNIA890FD4

import android.content.Context
import com.lanvodor.download.KernelTestSupport
import io.dcloud.uniapp.host.UniHost
import io.dcloud.uniapp.host.UniHostActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The app starts through its own start code and GenApp's onLaunch resumes the kernel's unfinished task. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val server = KernelTestSupport.Server()

    @After
    fun stop() {
        server.close()
        UniHost.reset()
        LoopbackSettings.clear()
    }

    @Test
    fun launchResumesUnfinishedDownloadAndShowsIndex() {
        server.file("/v.mp4", ByteArray(200_000) { (it % 251).toByte() })
        KernelTestSupport.resetKernel()
        val paths = Class.forName("com.lanvodor.download.AppPaths")
        paths.getDeclaredMethod("init", Context::class.java).apply { isAccessible = true }.invoke(null, RuntimeEnvironment.getApplication())
        val taskFile = paths.getDeclaredMethod("taskFile").apply { isAccessible = true }.invoke(null) as File
        // Left by an earlier run: downloading when the app was killed.
        taskFile.writeText("""{"version":1,"tasks":[{"taskId":"v1_n1","vodId":"v1","nid":"n1","title":"T","url":"${server.base}/v.mp4","status":"downloading"}]}""")

        LoopbackSettings.use()
        Robolectric.buildActivity(UniHostActivity::class.java).setup()

        assertEquals("pages/index/index", UniHost.routeOf(UniHost.currentPage))
        assertNotNull(UniHost.render())
        // The main looper's clock stands still until the fetch, so the index page's timed task push (which
        // would start the kernel too) has not run: a fetch means onLaunch resumed the task.
        val end = System.currentTimeMillis() + 10_000
        while (server.log.none { it.contains("/v.mp4") } && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(server.log.any { it.contains("/v.mp4") })
        KernelTestSupport.waitStatus("v1_n1", "done")
    }
}
