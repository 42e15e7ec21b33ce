/*
 * Tests the player page through UniHost. setUp points the settings at the loopback address, starts
 * UniHostActivity and writes a 16-byte film.mp4 into filesDir. Each test hands that path over with
 * setPlayerArgs and navigates to the player route, the way the downloads page does. It then fires
 * timeupdate, click and slider events and checks the saved progress, the recorded video calls and
 * the requested orientation. tearDown resets the host before clearing the settings.
 */
package uni.UNIA890FD4

import android.content.pm.ActivityInfo
import android.os.Looper
import io.dcloud.uniapp.extapi.navigateTo as uni_navigateTo
import io.dcloud.uniapp.framework.UniSliderChangeEvent
import io.dcloud.uniapp.framework.UniSliderChangeEventDetail
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.host.UniHost
import io.dcloud.uniapp.host.UniHostActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEvent
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEventDetail

@RunWith(RobolectricTestRunner::class)
class PlayerPageTest {
    private lateinit var activity: UniHostActivity
    private lateinit var file: File

    @Before
    fun setUp() {
        LoopbackSettings.use()
        activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        file = File(activity.filesDir, "film.mp4").apply { writeBytes(ByteArray(16)) }
    }

    @After
    fun tearDown() {
        UniHost.reset()
        LoopbackSettings.clear()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Hands the file over as the downloads page does and opens the player. */
    private fun open(args: PlayerArgs?) {
        // A null args value skips the handover, which is how the empty-state test opens the player
        // with no file.
        args?.let { setPlayerArgs(it) }
        uni_navigateTo(NavigateToOptions(url = "/pages/player/player"))
        idle(50)
    }

    private fun time(t: Number) {
        // The duration is fixed at 600; only the current time varies between calls.
        UniHost.fire(UniHost.findById("player")!!, "timeupdate", UniVideoTimeUpdateEvent(UniVideoTimeUpdateEventDetail(t, 600)))
    }

    private fun tap(cls: String, label: String? = null) {
        // Clicks the first node of the class whose subtree has a node with text equal to label, or
        // the first node of the class when label is null.
        UniHost.fire(UniHost.findAllByClass(cls).first { n -> label == null || n.all().any { it.text == label } }, "click")
        idle()
    }

    private fun saved(): Double = readProgress(file.path).toDouble()

    @Test
    fun opensHandedOverFileAtSavedPosition() {
        saveProgress(file.path, 42)
        open(PlayerArgs(file.path, "Film"))
        val video = UniHost.findById("player")!!
        assertEquals("file://" + file.path, video.props["src"])
        assertEquals(42.0, (video.props["initial-time"] as Number).toDouble(), 0.0)
        assertNotNull(UniHost.find("00:42"))
    }

    @Test
    fun positionIsSavedEvery10sAndOnHideBackAndUnload() {
        saveProgress(file.path, 42)
        open(PlayerArgs(file.path, "Film"))
        // Saves are at least 10 s apart. From the saved 42, time 45 is not saved, 52.5 is (10.5 s
        // later), and 55 is not. Hiding the app, the back button and system back each save the
        // current time at once.
        time(45)
        assertEquals(42.0, saved(), 0.0)
        time(52.5)
        assertEquals(52.5, saved(), 0.0)
        time(55)
        assertEquals(52.5, saved(), 0.0)
        UniHost.hideApp()
        assertEquals(55.0, saved(), 0.0)
        UniHost.showApp()
        time(58)
        tap("back-btn")
        assertEquals(58.0, saved(), 0.0)
        assertEquals("pages/index/index", UniHost.routeOf(UniHost.currentPage))

        open(PlayerArgs(file.path, "Film"))
        time(61)
        UniHost.back()
        assertEquals(61.0, saved(), 0.0)
    }

    @Test
    fun controlsAutoHideTapSeekPlayAndFullscreen() {
        open(PlayerArgs(file.path, "Film"))
        assertNotNull(UniHost.findByClass("ctrl"))
        // The controls hide themselves within 4.3 s, and a tap on the hit area brings them back.
        idle(4300)
        assertNull(UniHost.findByClass("ctrl"))
        tap("hit")
        idle(50)
        assertEquals(listOf("ctrl"), UniHost.findByClass("ctrl")!!.classes)

        tap("ctrl-btn", "播放")
        tap("ctrl-btn", "暂停")
        // The slider value 30.7 becomes seek:30, so seeks and the time label use whole seconds.
        UniHost.fire(UniHost.findByClass("ctrl-bar")!!, "change", UniSliderChangeEvent(UniSliderChangeEventDetail(30.7)))
        assertEquals(listOf("play", "pause", "seek:30"), UniHost.videoCalls.takeLast(3))
        assertNotNull(UniHost.find("00:30"))

        tap("ctrl-btn", "全屏")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Switching the qualifiers to landscape imitates the rotation the fullscreen request asks
        // for, before the button is checked for its portrait label.
        RuntimeEnvironment.setQualifiers("+land")
        idle(650)
        tap("ctrl-btn", "竖屏")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertNotNull(UniHost.find("全屏"))
    }

    @Test
    fun showsEmptyStateWithoutAFile() {
        open(null)
        assertNull(UniHost.findById("player"))
        assertNotNull(UniHost.find("文件不存在或尚未下载完成"))
    }
}
