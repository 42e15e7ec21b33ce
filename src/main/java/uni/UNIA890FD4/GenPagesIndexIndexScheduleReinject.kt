/*
 * Gives a no-argument function that calls GenPagesIndexIndex.gen_scheduleReinject_fn with the
 * nullable reinjectTimer cell and the newCtx and inject callbacks.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

internal class GenPagesIndexIndexScheduleReinject(private val reinjectTimer: Ref.ObjectRef<Number?>, private val newCtx: KFunction<Unit>, private val inject: KFunction<Unit>): Function0<Unit> {
    override operator fun invoke() {
        GenPagesIndexIndex.gen_scheduleReinject_fn(reinjectTimer, newCtx, inject)
    }
}
