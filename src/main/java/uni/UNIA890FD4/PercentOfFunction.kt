package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Stateless, so a singleton. It returns the target's Number as is and does no formatting.
 */
internal object PercentOfFunction : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_percentOf_fn", "setup\$lambda\$18\$gen_percentOf_fn(Luni/UNIA890FD4/DlTask;)Ljava/lang/Number;", 0), (t: DlTask) -> Number {
    override fun invoke(task: DlTask): Number {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_percentOf_fn`(task);
    }
}
