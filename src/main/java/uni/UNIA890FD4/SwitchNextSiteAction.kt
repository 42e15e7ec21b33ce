/*
 * Zero-argument callback returning genSwitchNextSiteFn's Boolean, passing markTried, the
 * pendingBase box, the triedHosts array box and switchToBase; values written into the boxes stay
 * visible to their other holders.
 */
package uni.UNIA890FD4

import io.dcloud.uts.UTSArray
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction

internal class SwitchNextSiteAction(
    private val markTried: KFunction<Unit>,
    private val pendingBase: Ref.ObjectRef<String>,
    private val triedHosts: Ref.ObjectRef<UTSArray<String>>,
    private val switchToBase: KFunction<Boolean>
) : () -> Boolean {
    /**
     * Passes the result through unchanged.
     */
    override fun invoke(): Boolean {
        return genSwitchNextSiteFn(markTried, pendingBase, triedHosts, switchToBase)
    }
}
