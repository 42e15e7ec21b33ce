// Stands in for the uni-app x runtime: the options and results of uni.showModal.
package uts.sdk.modules.DCloudUniModal

open class ShowModalSuccess(open var confirm: Boolean, open var cancel: Boolean)

open class ShowModalFail(open var errCode: Number, open var errMsg: String)

open class ShowModalOptions(
    open var title: String? = null,
    open var content: String? = null,
    open var showCancel: Boolean? = true,
    open var cancelText: String? = null,
    open var confirmText: String? = null,
    open var success: ((res: ShowModalSuccess) -> Unit)? = null,
    open var fail: ((res: ShowModalFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
)
