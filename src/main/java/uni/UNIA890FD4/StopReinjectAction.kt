/*
 * Forwards only the reinjectTimer box to genStopReinjectFn on each call.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref

internal class StopReinjectAction(
    private val reinjectTimer: Ref.ObjectRef<Number?>
) : () -> Unit {
    override fun invoke() {
        genStopReinjectFn(reinjectTimer)
    }
}
