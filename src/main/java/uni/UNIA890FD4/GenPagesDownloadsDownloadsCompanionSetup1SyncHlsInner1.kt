package uni.UNIA890FD4

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.Ref as KotlinRef
import kotlin.reflect.KFunction

/** Callable reference to the downloads page's syncHlsInner helper. */
internal class GenPagesDownloadsDownloadsCompanionSetup1SyncHlsInner1 (
    private val lastPersist: KotlinRef.ObjectRef<Number>,
    private val persist: KFunction<Unit>,
    private val refreshStorage: KFunction<Unit>,
    private val tasks: Ref<UTSArray<DlTask>>
): Function0<Unit> {
    override fun invoke() {
        // lastPersist is a mutable box, so a value stored by the helper survives to the next call.
        GenPagesDownloadsDownloads.`setup$lambda$18$gen_syncHlsInner_fn`(lastPersist, persist, refreshStorage, tasks)
    }
}
