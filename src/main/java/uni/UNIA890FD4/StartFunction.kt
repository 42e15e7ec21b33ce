package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction

/**
 * Holds no task list itself. Only the hlsReady box and the two start callbacks are passed along
 * with the task id.
 */
internal class StartFunction(private val hlsReady: BooleanRef, private val startHls: KFunction<Unit>, private val startDirect: KFunction<Unit>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_start_fn", "setup\$lambda\$18\$gen_start_fn(Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Ljava/lang/String;)V", 0), (tid: String) -> Unit {
    override fun invoke(value: String) {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_start_fn`(hlsReady, startHls, startDirect, value);
    }
}
