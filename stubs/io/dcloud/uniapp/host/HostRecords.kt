// Stands in for the uni-app x runtime: what the API stand-ins recorded (toasts, the open modal,
// web-view and video calls, network listeners), for the host to read and answer.
package io.dcloud.uniapp.host

import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniModal.ShowModalSuccess
import uts.sdk.modules.DCloudUniNetwork.OnNetworkStatusChangeCallbackResult

object HostRecords {
    val toasts = mutableListOf<String>()
    var modal: ShowModalOptions? = null
    val evalJs = mutableListOf<String>()
    val webviewCalls = mutableListOf<String>()
    val videoCalls = mutableListOf<String>()
    val networkListeners = mutableListOf<(OnNetworkStatusChangeCallbackResult) -> Unit>()

    /** Closes the open modal as the user would: success with confirm or cancel, then complete. */
    fun answerModal(confirm: Boolean) {
        val m = modal ?: error("no modal open")
        modal = null
        val res = ShowModalSuccess(confirm, !confirm)
        m.success?.invoke(res)
        m.complete?.invoke(res)
    }

    fun setNetwork(connected: Boolean) {
        val res = OnNetworkStatusChangeCallbackResult(connected, if (connected) "wifi" else "none")
        networkListeners.toList().forEach { it(res) }
    }

    fun reset() {
        toasts.clear()
        modal = null
        evalJs.clear()
        webviewCalls.clear()
        videoCalls.clear()
        networkListeners.clear()
    }
}
