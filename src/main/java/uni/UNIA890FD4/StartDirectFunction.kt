package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.reflect.KFunction

/**
 * lastPersist is an ObjectRef box held in a field. A value the callee stores in it stays there for
 * later calls through this same wrapper.
 */
internal class StartDirectFunction(private val tasks: Ref<UTSArray<DlTask>>, private val persist: KFunction<Unit>, private val finishFail: KFunction<Unit>, private val finishOk: KFunction<Unit>, private val lastPersist: ObjectRef<Number>) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "gen_startDirect_fn", "setup\$lambda\$18\$gen_startDirect_fn(Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Lkotlin/reflect/KFunction;Lkotlin/jvm/internal/Ref\$ObjectRef;Ljava/lang/String;)V", 0), (tid: String) -> Unit {
    /**
     * value is the task id, passed last after all captured state.
     */
    override fun invoke(value: String) {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_startDirect_fn`(tasks, persist, finishFail, finishOk, lastPersist, value);
    }
}
