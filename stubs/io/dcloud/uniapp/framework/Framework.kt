// Stands in for the uni-app x runtime: app and page classes, lifecycle hooks, the router and the
// app's mounting. Pages come from the routes the app's start code defines.
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.appframe.AppConfig
import io.dcloud.uniapp.framework.extapi.OnLaunchOptions
import io.dcloud.uniapp.framework.extapi.OnShowOptions
import io.dcloud.uniapp.host.UniHost
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.ComponentPublicInstance
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.withInstance
import io.dcloud.uts.Map

typealias OnLoadOptions = Map<String, String?>

open class OnBackPressOptions(open var from: String = "backbutton")

open class UniSliderChangeEventDetail(open var value: Number)

open class UniSliderChangeEvent(open val detail: UniSliderChangeEventDetail, type: String = "change") : UniEvent(type)

open class Page(val __ins: ComponentInternalInstance, __renderer: String?) : ComponentPublicInstance() {
    init {
        __ins.proxy = this
    }
}

open class BaseApp(val __ins: ComponentInternalInstance) : ComponentPublicInstance() {
    init {
        __ins.proxy = this
    }
}

open class UniAppImpl

private var appVm: BaseApp? = null

fun getAppVm(): BaseApp? = appVm

var appConfig: AppConfig? = null

fun defineAppConfig(config: AppConfig) {
    appConfig = config
}

private fun hook(name: String, fn: Any, ins: ComponentInternalInstance?) {
    (ins ?: getCurrentInstance() ?: error("$name outside setup")).addHook(name, fn)
}

fun onLaunch(fn: (OnLaunchOptions) -> Unit, __ins: ComponentInternalInstance? = null) = hook("onLaunch", fn, __ins)
fun onAppShow(fn: (OnShowOptions) -> Unit, __ins: ComponentInternalInstance? = null) = hook("onAppShow", fn, __ins)
fun onAppHide(fn: () -> Unit, __ins: ComponentInternalInstance? = null) = hook("onAppHide", fn, __ins)
fun onError(fn: (Any) -> Unit, __ins: ComponentInternalInstance? = null) = hook("onError", fn, __ins)
fun onLoad(fn: (OnLoadOptions) -> Unit, __ins: ComponentInternalInstance? = null) = hook("onLoad", fn, __ins)
fun onShow(fn: () -> Unit, __ins: ComponentInternalInstance? = null) = hook("onShow", fn, __ins)
fun onHide(fn: () -> Unit, __ins: ComponentInternalInstance? = null) = hook("onHide", fn, __ins)
fun onUnload(fn: () -> Unit, __ins: ComponentInternalInstance? = null) = hook("onUnload", fn, __ins)
fun onBackPress(fn: (OnBackPressOptions) -> Boolean?, __ins: ComponentInternalInstance? = null) = hook("onBackPress", fn, __ins)

/** A page route: its path (no leading slash), how to make the page, and its setup. */
class PageRoute(val path: String, val create: (ComponentInternalInstance, String?) -> Page, val setup: (Page) -> Any?)

fun definePage(path: String, create: (ComponentInternalInstance, String?) -> Page, setup: (Page) -> Any?) {
    UniRouter.routes.add(PageRoute(path, create, setup))
}

class UniApp(private val create: (ComponentInternalInstance) -> BaseApp) {
    /** Makes the app, runs its onLaunch and onAppShow, and opens the entry (first) route. */
    fun mount(uniApp: UniAppImpl) {
        val ins = ComponentInternalInstance()
        appVm = withInstance(ins) { create(ins) }
        UniRouter.uniApp = uniApp
        val entry = UniRouter.routes.first().path
        ins.callHook("onLaunch", OnLaunchOptions(entry))
        ins.callHook("onAppShow", OnShowOptions(entry))
        UniRouter.navigateTo("/$entry")
    }
}

fun createApp(create: (ComponentInternalInstance) -> BaseApp): UniApp = UniApp(create)

object UniRouter {
    val routes = ArrayList<PageRoute>()
    val stack = ArrayList<Pair<String, Page>>()
    var uniApp: UniAppImpl? = null

    fun navigateTo(url: String) {
        val path = url.substringBefore('?').trimStart('/')
        // An unknown path throws here, whereas uni-app x reports a navigation to a missing page
        // through the fail callback.
        val route = routes.firstOrNull { it.path == path } ?: error("no page route $path")
        val query = Map<String, String?>()
        url.substringAfter('?', "").split('&').filter { it != "" }.forEach {
            query[java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8")] = java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val ins = ComponentInternalInstance()
        val page = route.create(ins, null)
        @Suppress("UNCHECKED_CAST")
        ins.render = withInstance(ins) { route.setup(page) } as? () -> Any?
        stack.lastOrNull()?.second?.__ins?.callHook("onHide")
        stack.add(path to page)
        ins.callHook("onLoad", query)
        ins.callHook("onShow")
        UniHost.changes++
    }

    fun navigateBack(delta: Int) {
        var n = delta.coerceAtLeast(1)
        if (stack.size < 2) return
        while (n-- > 0 && stack.size > 1) stack.removeAt(stack.size - 1).second.__ins.callHook("onUnload")
        stack.last().second.__ins.callHook("onShow")
        UniHost.changes++
    }

    fun exit() {
        // The stub only sets a flag and leaves the activity running, whereas uni.exit in uni-app x
        // closes the app.
        UniHost.exited = true
    }

    /** Forgets the app and its pages (a new launch starts from nothing). */
    fun clear() {
        routes.clear()
        stack.clear()
        uniApp = null
        appVm = null
        appConfig = null
    }
}
