package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

/**
 * Arity 2 must match the two string parameters. The captured tasks and persist always come before
 * them.
 */
internal class FinishFailFunction(private val tasks: Ref<UTSArray<DlTask>>, private val persist: KFunction<Unit>) : FunctionReferenceImpl(2, Intrinsics.Kotlin::class.java, "gen_finishFail_fn", "setup\$lambda\$18\$gen_finishFail_fn(Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;Ljava/lang/String;Ljava/lang/String;)V", 0), (tid: String, msg: String) -> Unit {
    /**
     * first is the task id and second the message, in that order.
     */
    override fun invoke(first: String, second: String) {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_finishFail_fn`(tasks, persist, first, second);
    }
}
