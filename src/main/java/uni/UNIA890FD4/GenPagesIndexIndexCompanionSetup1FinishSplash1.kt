/*
 * Binds GenPagesIndexIndex.gen_finishSplash_fn to the splash state it needs and exposes it as a ()
 * -> Unit.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package uni.UNIA890FD4

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

/**
 * splashMin and splashAt are plain Number values fixed when this wrapper is built, unlike the
 * shared splashShow and splashTimer boxes; a wrapper keeps its old splashAt, so a new value needs
 * a new wrapper.
 */
internal class GenPagesIndexIndexCompanionSetup1FinishSplash1(private val splashShow: io.dcloud.uniapp.vue.Ref<Boolean>, private val splashMin: Number, private val splashAt: Number, private val hideSplash: KFunction<Unit>, private val splashTimer: Ref.ObjectRef<Number>): FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_finishSplash_fn", "gen_finishSplash_fn(Lio/dcloud/uniapp/vue/Ref;Ljava/lang/Number;Ljava/lang/Number;Lkotlin/reflect/KFunction;Lkotlin/jvm/internal/Ref\$ObjectRef;)V", 0), () -> Unit {
    override fun invoke() {
        GenPagesIndexIndex.gen_finishSplash_fn(splashShow, splashMin, splashAt, hideSplash, splashTimer)
    }
}
