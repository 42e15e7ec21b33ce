package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * An object because it captures nothing, so one shared instance serves every caller.
 */
internal object MbOfFunction : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_mbOf_fn", "setup\$lambda\$18\$gen_mbOf_fn(Ljava/lang/Number;)Ljava/lang/String;", 0), (n: Number) -> String {
    override fun invoke(value: Number): String {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_mbOf_fn`(value);
    }
}
