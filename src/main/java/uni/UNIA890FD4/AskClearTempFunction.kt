package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

/**
 * Arity 0 matches the no-argument invoke. Only refreshStorage is captured and passed through on
 * each call.
 */
internal class AskClearTempFunction(private val refreshStorage: KFunction<Unit>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_askClearTemp_fn", "setup\$lambda\$18\$gen_askClearTemp_fn(Lkotlin/reflect/KFunction;)V", 0), () -> Unit {
    override fun invoke() {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_askClearTemp_fn`(refreshStorage);
    }
}
