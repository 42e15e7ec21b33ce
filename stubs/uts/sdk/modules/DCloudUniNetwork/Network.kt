// Stands in for the uni-app x runtime: the options, results and task of uni.downloadFile and
// uni.request, and the network status result.
package uts.sdk.modules.DCloudUniNetwork

import io.dcloud.uts.UTSJSONObject

open class DownloadFileSuccess(open var tempFilePath: String, open var statusCode: Number)

open class DownloadFileFail(open var errCode: Number, open var errMsg: String)

open class OnProgressDownloadResult(open var progress: Number, open var totalBytesWritten: Number, open var totalBytesExpectedToWrite: Number)

open class DownloadFileOptions(
    open var url: String,
    open var header: UTSJSONObject? = null,
    open var filePath: String? = null,
    open var timeout: Number? = null,
    open var success: ((res: DownloadFileSuccess) -> Unit)? = null,
    open var fail: ((err: DownloadFileFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
)

open class DownloadTask {
    @Volatile var aborted = false
    @Volatile var connection: java.net.HttpURLConnection? = null
    var progressListener: ((res: OnProgressDownloadResult) -> Unit)? = null

    /**
     * Only sets aborted and disconnects connection when one has been assigned, whereas uni-app x's
     * DownloadTask.abort cancels the download itself.
     */
    fun abort() {
        aborted = true
        try { connection?.disconnect() } catch (_: Throwable) {}
    }

    fun onProgressUpdate(callback: (res: OnProgressDownloadResult) -> Unit) {
        progressListener = callback
    }
}

open class RequestSuccess<T>(open var data: T?, open var statusCode: Number)

open class RequestFail(open var errCode: Number, open var errMsg: String)

open class RequestOptions<T>(
    open var url: String,
    open var data: Any? = null,
    open var header: UTSJSONObject? = null,
    open var method: String? = "GET",
    open var timeout: Number? = null,
    open var success: ((res: RequestSuccess<T>) -> Unit)? = null,
    open var fail: ((err: RequestFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
)

open class OnNetworkStatusChangeCallbackResult(open var isConnected: Boolean, open var networkType: String)
