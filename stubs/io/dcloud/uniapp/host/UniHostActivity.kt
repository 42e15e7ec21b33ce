// Stands in for the uni-app x runtime: the launcher Activity. It runs the app's own start code,
// `main()` in `<package>.IndexKt`.
package io.dcloud.uniapp.host

import android.app.Activity
import android.os.Bundle
import io.dcloud.uniapp.framework.UniRouter
import io.dcloud.uts.UTSAndroid

class UniHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.currentActivity = this
        UniRouter.clear()
        UniHost.exited = false
        try {
            Class.forName("$packageName.IndexKt").getMethod("main").invoke(null)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }
    }
}
