/*
 * Zero-argument callback that passes the skipLeft ref and hideSplash to genSkipSplashFn each call.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import kotlin.reflect.KFunction

internal class SkipSplashAction(
    private val skipLeft: Ref<Number>,
    private val hideSplash: KFunction<Unit>
) : () -> Unit {
    override fun invoke() {
        genSkipSplashFn(skipLeft, hideSplash)
    }
}
