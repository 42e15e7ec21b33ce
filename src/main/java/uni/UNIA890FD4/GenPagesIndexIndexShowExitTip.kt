/*
 * Takes a tip text and forwards it to GenPagesIndexIndex.gen_showExitTip_fn together with the Vue
 * exitTipMsg and exitTipShow refs, the nullable exitTipTimer cell and a TIP_DURATION fixed at
 * construction.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref

internal class GenPagesIndexIndexShowExitTip(private val exitTipMsg: Ref<String>, private val exitTipShow: Ref<Boolean>, private val exitTipTimer: kotlin.jvm.internal.Ref.ObjectRef<Number?>, private val TIP_DURATION: Number): Function1<String, Unit> {
    override fun invoke(text: String) {
        GenPagesIndexIndex.gen_showExitTip_fn(exitTipMsg, exitTipShow, exitTipTimer, TIP_DURATION, text)
    }
}
