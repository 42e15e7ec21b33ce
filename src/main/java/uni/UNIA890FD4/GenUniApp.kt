/*
 * Exposes the app view model as GenApp through two identical getters; both cast getAppVm's result.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.framework.UniAppImpl
import io.dcloud.uniapp.framework.getAppVm

open class GenUniApp : UniAppImpl() {
    open val vm: GenApp
        get() {
            return getAppVm() as GenApp
        }
    open val `$vm`: GenApp
        get() {
            return getAppVm() as GenApp
        }
}
