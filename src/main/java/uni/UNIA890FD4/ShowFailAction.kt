/*
 * Adapts genShowFailFn to a two-string callback: each call forwards the captured watchdog, splash
 * and failure refs, then the given title and description.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal class ShowFailAction(
    private val clearWatchdog: KFunction<Unit>,
    private val hideSplash: KFunction<Unit>,
    private val failTitle: Ref<String>,
    private val failDesc: Ref<String>,
    private val failed: Ref<Boolean>
) : (String, String) -> Unit {
    override fun invoke(title: String, desc: String) {
        genShowFailFn(clearWatchdog, hideSplash, failTitle, failDesc, failed, title, desc)
    }
}
