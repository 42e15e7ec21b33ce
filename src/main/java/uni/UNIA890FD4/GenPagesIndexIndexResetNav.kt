/*
 * Gives a no-argument function that runs GenPagesIndexIndex.gen_resetNav_fn on the shared navDepth
 * cell and the Vue backShow ref.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref

internal class GenPagesIndexIndexResetNav(private val navDepth: kotlin.jvm.internal.Ref.ObjectRef<Number>, private val backShow: Ref<Boolean>): Function0<Unit> {
    override operator fun invoke() {
        GenPagesIndexIndex.gen_resetNav_fn(navDepth, backShow)
    }
}
