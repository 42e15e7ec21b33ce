package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

/**
 * Zero-arity reference to gen_addPending_fn. The task list ref and the persist and start callbacks
 * are fixed at construction and forwarded unchanged.
 */
internal class AddPendingFunction(private val tasks: Ref<UTSArray<DlTask>>, private val persist: KFunction<Unit>, private val start: KFunction<Unit>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_addPending_fn", "setup\$lambda\$18\$gen_addPending_fn(Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;)V", 0), () -> Unit {
    override fun invoke() {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_addPending_fn`(tasks, persist, start);
    }
}
