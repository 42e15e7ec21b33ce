package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.reflect.KFunction

/**
 * mbOf is typed KFunction<String> because the size formatter returns text. storageText is passed
 * as a ref, not as its current string.
 */
internal class RefreshStorageFunction(private val hlsReady: BooleanRef, private val storageText: Ref<String>, private val mbOf: KFunction<String>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "gen_refreshStorage_fn", "setup\$lambda\$18\$gen_refreshStorage_fn(Lkotlin/jvm/internal/Ref\$BooleanRef;Lio/dcloud/uniapp/vue/Ref;Lkotlin/reflect/KFunction;)V", 0), () -> Unit {
    override fun invoke() {
        return GenPagesDownloadsDownloads.`setup$lambda$18$gen_refreshStorage_fn`(hlsReady, storageText, mbOf);
    }
}
