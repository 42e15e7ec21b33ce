/*
 * Exposes GenPagesIndexIndex.gen_hideSplash_fn as a () -> Unit holding two reactive flags and the
 * stopSkip reference.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.reflect.KFunction

/**
 * Ref here is io.dcloud.uniapp.vue.Ref, per this file's import, not the kotlin.jvm.internal.Ref
 * the sibling wrappers use.
 */
internal class GenPagesIndexIndexCompanionSetup1HideSplash1(private val splashShow: Ref<Boolean>, private val stopSkip: KFunction<Unit>, private val splashFade: Ref<Boolean>): FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_hideSplash_fn", "gen_hideSplash_fn(Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;Lio/dcloud/uniapp/vue/Ref;)V", 0), () -> Unit {
    override fun invoke() {
        GenPagesIndexIndex.gen_hideSplash_fn(splashShow, stopSkip, splashFade)
    }
}
