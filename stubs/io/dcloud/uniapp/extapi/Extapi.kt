// Stands in for the uni-app x runtime: the uni.* APIs the app calls. Toasts, modals, web-view and
// video calls are recorded in HostRecords; HTTP, files and storage do the real work, and callbacks
// run on Android's main Looper.
package io.dcloud.uniapp.extapi

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.dcloud.uniapp.framework.UniRouter
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.host.HostRecords
import io.dcloud.uniapp.vue.ComponentPublicInstance
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import uts.sdk.modules.DCloudUniFileSystemManager.FileSystemManager
import uts.sdk.modules.DCloudUniGetWindowInfo.GetWindowInfoResult
import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniNetwork.DownloadFileFail
import uts.sdk.modules.DCloudUniNetwork.DownloadFileOptions
import uts.sdk.modules.DCloudUniNetwork.DownloadFileSuccess
import uts.sdk.modules.DCloudUniNetwork.DownloadTask
import uts.sdk.modules.DCloudUniNetwork.OnNetworkStatusChangeCallbackResult
import uts.sdk.modules.DCloudUniNetwork.OnProgressDownloadResult
import uts.sdk.modules.DCloudUniNetwork.RequestFail
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions
import uts.sdk.modules.DCloudUniVideo.VideoContext
import uts.sdk.modules.DCloudUniWebView.WebviewContext

private fun onMain(fn: () -> Unit) {
    Handler(Looper.getMainLooper()).post(fn)
}

fun showToast(options: ShowToastOptions) {
    // This stub only records the title. uni.showToast in uni-app x shows a toast and reports
    // through the options' callbacks.
    HostRecords.toasts.add(options.title)
}

/** The modal stays open until the host answers it (HostRecords.answerModal). */
fun showModal(options: ShowModalOptions) {
    HostRecords.modal = options
}

fun navigateTo(options: NavigateToOptions) {
    // The stub uses only options.url and calls no callback, while uni.navigateTo in uni-app x
    // reports its result through success, fail and complete.
    UniRouter.navigateTo(options.url)
}

open class NavigateBackOptions(open var delta: Number? = null)

fun navigateBack(options: NavigateBackOptions? = null) {
    UniRouter.navigateBack(options?.delta?.toInt() ?: 1)
}

open class ExitOptions

fun exit(options: ExitOptions? = null) {
    UniRouter.exit()
}

private fun open(url: String, header: UTSJSONObject?, timeout: Number?): HttpURLConnection {
    val c = URL(url).openConnection() as HttpURLConnection
    c.connectTimeout = timeout?.toInt() ?: 60000
    c.readTimeout = timeout?.toInt() ?: 60000
    header?.forEach { (k, v) -> c.setRequestProperty(k, v.toString()) }
    return c
}

/** Downloads url to filePath (a cache file when none) on a background thread. */
fun downloadFile(options: DownloadFileOptions): DownloadTask {
    val task = DownloadTask()
    Thread {
        var result: Any
        try {
            val c = open(options.url, options.header, options.timeout)
            task.connection = c
            val code = c.responseCode
            val total = maxOf(c.contentLengthLong, 0L)
            val file = File(options.filePath ?: File.createTempFile("download", null, UTSAndroid.getAppContext()!!.cacheDir).path)
            file.parentFile?.mkdirs()
            (if (code >= 400) c.errorStream else c.inputStream)?.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var written = 0L
                    var lastPercent = -1L
                    while (true) {
                        if (task.aborted) throw java.io.IOException("abort")
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        val percent = if (total > 0) written * 100 / total else 0L
                        if (percent != lastPercent || total <= 0) {
                            lastPercent = percent
                            val res = OnProgressDownloadResult(percent, written, total)
                            onMain { if (!task.aborted) task.progressListener?.invoke(res) }
                        }
                    }
                }
            } ?: file.writeBytes(ByteArray(0))
            c.disconnect()
            result = DownloadFileSuccess(file.absolutePath, code)
        } catch (e: Throwable) {
            result = DownloadFileFail(600009, "downloadFile:fail " + (e.message ?: e.toString()))
        }
        onMain {
            val r = if (task.aborted) DownloadFileFail(600003, "downloadFile:fail abort") else result
            if (r is DownloadFileSuccess) options.success?.invoke(r) else options.fail?.invoke(r as DownloadFileFail)
            options.complete?.invoke(r)
        }
    }.start()
    return task
}

/** An HTTP request on a background thread; the body is parsed as JSON when it is JSON, else kept as text. */
@Suppress("UNCHECKED_CAST")
fun <T> request(options: RequestOptions<T>) {
    Thread {
        val result: Any = try {
            val c = open(options.url, options.header, options.timeout)
            val method = (options.method ?: "GET").uppercase()
            c.requestMethod = method
            val data = options.data
            if (data != null && method != "GET") {
                c.doOutput = true
                if (c.getRequestProperty("Content-Type") == null) c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write((data as? String ?: JSON.stringify(data)).toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)?.use { String(it.readBytes()) } ?: ""
            c.disconnect()
            val parsed = JSON.parse(text) ?: text
            RequestSuccess(parsed as T, code)
        } catch (e: Throwable) {
            RequestFail(600009, "request:fail " + (e.message ?: e.toString()))
        }
        onMain {
            if (result is RequestSuccess<*>) options.success?.invoke(result as RequestSuccess<T>) else options.fail?.invoke(result as RequestFail)
            options.complete?.invoke(result)
        }
    }.start()
}

fun getFileSystemManager(): FileSystemManager = FileSystemManager()

private fun prefs() = UTSAndroid.getAppContext()!!.getSharedPreferences("uni_storage", Context.MODE_PRIVATE)

/** The stored value ("" when absent): objects come back as UTSJSONObject, strings as String. */
fun getStorageSync(key: String): Any? {
    val s = prefs().getString(key, null) ?: return ""
    return JSON.parse(s)
}

fun setStorageSync(key: String, data: Any) {
    prefs().edit().putString(key, JSON.stringify(data)).commit()
}

/** Window sizes in dp, from the host Activity's display metrics (the app's when there is none). */
fun getWindowInfo(): GetWindowInfoResult {
    val res = (UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()!!).resources
    val dm = res.displayMetrics
    val sb = res.getIdentifier("status_bar_height", "dimen", "android")
    val statusBar = if (sb != 0) res.getDimensionPixelSize(sb) else 0
    return GetWindowInfoResult(Math.round(dm.widthPixels / dm.density), Math.round(dm.heightPixels / dm.density), Math.round(statusBar / dm.density))
}

fun onNetworkStatusChange(callback: (res: OnNetworkStatusChangeCallbackResult) -> Unit) {
    HostRecords.networkListeners.add(callback)
}

fun createWebviewContext(id: String, component: ComponentPublicInstance?): WebviewContext? = WebviewContext(id)

fun createVideoContext(id: String, component: ComponentPublicInstance?): VideoContext? = VideoContext(id)
