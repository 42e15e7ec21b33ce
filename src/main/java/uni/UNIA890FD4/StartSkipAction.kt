/*
 * Zero-argument callback that forwards stopSkip, the splash, skip and spin refs, the skip seconds
 * and both timer boxes to genStartSkipFn. Reactive values use the vue Ref, and timer ids use KRef
 * boxes.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.Ref as KRef
import kotlin.reflect.KFunction

internal class StartSkipAction(
    private val stopSkip: KFunction<Unit>,
    private val splashShow: Ref<Boolean>,
    private val skipLeft: Ref<Number>,
    private val splashSkipSeconds: Number,
    private val spinDeg: Ref<Number>,
    private val skipTimer: KRef.ObjectRef<Number?>,
    private val spinTimer: KRef.ObjectRef<Number?>,
    private val hideSplash: KFunction<Unit>
) : () -> Unit {
    override fun invoke() {
        genStartSkipFn(stopSkip, splashShow, skipLeft, splashSkipSeconds, spinDeg, skipTimer, spinTimer, hideSplash)
    }
}
