/*
 * Root app class whose init block registers launch, show, hide and error callbacks against __ins.
 * Only the launch callback does more than log: it calls hlsAutoResume when hlsIsReady returns
 * true.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.framework.BaseApp
import io.dcloud.uniapp.framework.extapi.OnLaunchOptions
import io.dcloud.uniapp.framework.extapi.OnShowOptions
import io.dcloud.uniapp.framework.onAppHide
import io.dcloud.uniapp.framework.onAppShow
import io.dcloud.uniapp.framework.onError
import io.dcloud.uniapp.framework.onLaunch
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import uts.sdk.modules.lanvodorHls.hlsAutoResume
import uts.sdk.modules.lanvodorHls.hlsIsReady

open class GenApp(__ins: ComponentInternalInstance): BaseApp(__ins) {
    companion object {
        /**
         * Built once, on first access, by calling _nCS with an empty UTSArray, and shared by every
         * GenApp instance through the companion.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(UTSArray())
        }
    }
    init {
        onLaunch(fun(_: OnLaunchOptions) {
            console.log("[app] launch")
            // Catches Throwable so that a failure in hlsIsReady or hlsAutoResume is logged and
            // does not escape the launch callback.
            try {
                if (hlsIsReady()) {
                    hlsAutoResume()
                }
            }
            catch (e: Throwable) {
                console.error("[app] autoResume failed: " + e)
            }
        }
        , __ins)
        onAppShow(fun(_: OnShowOptions) {
            console.log("[app] show")
        }
        , __ins)
        onAppHide(fun() {
            console.log("[app] hide")
        }
        , __ins)
        onError(fun(`__error`: Any) {
            console.error("[app] error:", `__error`)
        }
        , __ins)
    }
}
