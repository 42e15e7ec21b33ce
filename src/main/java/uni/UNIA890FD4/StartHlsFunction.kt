package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction

/**
 * Holds startDirect as well as persist, so the callee has the direct path available. Keep the
 * order: tasks, hlsReady, startDirect, persist.
 */
internal class StartHlsFunction(private val tasks: Ref<UTSArray<DlTask>>, private val hlsReady: BooleanRef, private val startDirect: KFunction<Unit>, private val persist: KFunction<Unit>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_startHls_fn", "setup\$lambda\$18\$gen_startHls_fn(Lio/dcloud/uniapp/vue/Ref;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Ljava/lang/String;)V", 0), (tid: String) -> Unit {
    override fun invoke(value: String) {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_startHls_fn`(tasks, hlsReady, startDirect, persist, value);
    }
}
