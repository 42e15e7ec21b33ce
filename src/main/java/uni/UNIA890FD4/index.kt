/*
 * Registers the three page routes, each with its page constructor and a setup lambda, then
 * installs the app config and mounts the app.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.framework.createApp
import io.dcloud.uniapp.framework.defineAppConfig
import io.dcloud.uniapp.framework.definePage

/**
 * The app's start, called by the host: the entry page is the first route defined.
 */
fun definePageRoutes() {
    // The lambda casts the generic page to its own class before calling that class's setup.
    definePage("pages/index/index", ::GenPagesIndexIndex, fun(page): Any? {
        return GenPagesIndexIndex.setup(page as GenPagesIndexIndex)
    })
    definePage("pages/downloads/downloads", ::GenPagesDownloadsDownloads, fun(page): Any? {
        return GenPagesDownloadsDownloads.setup(page as GenPagesDownloadsDownloads)
    })
    definePage("pages/player/player", ::GenPagesPlayerPlayer, fun(page): Any? {
        return GenPagesPlayerPlayer.setup(page as GenPagesPlayerPlayer)
    })
}

fun main() {
    definePageRoutes()
    defineAppConfig(UniAppConfig())
    createApp(::GenApp).mount(GenUniApp())
}
