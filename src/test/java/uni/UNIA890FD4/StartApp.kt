package uni.UNIA890FD4

import android.os.Looper
import io.dcloud.uniapp.host.UniHost
import io.dcloud.uniapp.host.UniHostActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app in the stand-in host and prints the entry page's node tree (not part of the test suite). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        if (System.getProperty("uni.staticDir") == null) LoopbackSettings.use()
        Robolectric.buildActivity(UniHostActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("page " + UniHost.routeOf(UniHost.currentPage))
        println(UniHost.dump())
    }
}
