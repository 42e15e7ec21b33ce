package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction

/**
 * Takes no arguments. Tasks, the hlsReady box and the syncHls callback are captured once and
 * passed in this order on every invoke.
 */
internal class RefreshFunction(private val tasks: Ref<UTSArray<DlTask>>, private val hlsReady: BooleanRef, private val syncHls: KFunction<Unit>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_refresh_fn", "setup\$lambda\$18\$gen_refresh_fn(Lio/dcloud/uniapp/vue/Ref;Lkotlin/jvm/internal/Ref\$BooleanRef;Lkotlin/reflect/KFunction;)V", 0), () -> Unit {
    override fun invoke() {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_refresh_fn`(tasks, hlsReady, syncHls);
    }
}
