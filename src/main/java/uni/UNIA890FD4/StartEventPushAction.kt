/*
 * Forwards the evtTimer box, fixed eventsInterval and pushTasksEvent to genStartEventPushFn;
 * writes to the box reach its other holders.
 */
package uni.UNIA890FD4

import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

internal class StartEventPushAction(
    private val evtTimer: Ref.ObjectRef<Number?>,
    private val eventsInterval: Number,
    private val pushTasksEvent: KFunction<Unit>
) : () -> Unit {
    override fun invoke() {
        genStartEventPushFn(evtTimer, eventsInterval, pushTasksEvent)
    }
}
