/*
 * Forwards the skip and spin timer boxes together to genStopSkipFn on each call.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref

internal class StopSkipAction(
    private val skipTimer: Ref.ObjectRef<Number?>,
    private val spinTimer: Ref.ObjectRef<Number?>
) : () -> Unit {
    override fun invoke() {
        genStopSkipFn(skipTimer, spinTimer)
    }
}
