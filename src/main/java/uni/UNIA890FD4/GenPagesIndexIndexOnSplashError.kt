/*
 * Gives a no-argument function that runs GenPagesIndexIndex.gen_onSplashError_fn on a shared
 * Kotlin splashStep cell and the Vue splashSrc ref.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref

internal class GenPagesIndexIndexOnSplashError(private val splashStep: kotlin.jvm.internal.Ref.ObjectRef<Number>, private val splashSrc: Ref<String>): Function0<Unit> {
    override operator fun invoke() {
        GenPagesIndexIndex.gen_onSplashError_fn(splashStep, splashSrc)
    }
}
