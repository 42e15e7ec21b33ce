/*
 * Binds the netBound flag, the reactive failed value and the autoRetry reference to
 * GenPagesIndexIndex.gen_bindNetwork_fn, exposed as a () -> Unit.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

/**
 * autoRetry is typed only as KFunction<Unit>, so any Unit-returning function reference fits and is
 * passed on as given.
 */
internal class GenPagesIndexIndexCompanionSetup1BindNetwork1(private val netBound: Ref.BooleanRef, private val failed: io.dcloud.uniapp.vue.Ref<Boolean>, private val autoRetry: KFunction<Unit>): FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_bindNetwork_fn", "gen_bindNetwork_fn(Lkotlin/jvm/internal/Ref\$BooleanRef;Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;)V", 0), () -> Unit {
    override fun invoke() {
        GenPagesIndexIndex.gen_bindNetwork_fn(netBound, failed, autoRetry)
    }
}
