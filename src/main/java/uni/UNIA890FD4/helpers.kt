/*
 * Keeps the download task list as one JSON string in uni-app storage, playback positions under one
 * key per file, one slot for the running direct download, and one-shot arguments between pages.
 * loadTasks and saveTasks must use the same field names. setActive, activeTaskId and abortActive
 * share that slot, and each take call returns what the matching set call left, then clears it.
 */
package uni.UNIA890FD4

import android.content.pm.ActivityInfo
import io.dcloud.uniapp.extapi.getStorageSync as uni_getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync as uni_setStorageSync
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.utsArrayOf
import java.io.File
import uts.sdk.modules.DCloudUniNetwork.DownloadTask
import uts.sdk.modules.lanvodorHls.hlsIsReady

// 下载页、播放页共用的小工具：任务清单与播放进度存在应用存储里，页面间的参数只交接一次。

private const val TASKS_KEY = "dl_tasks"
/**
 * This is a prefix: the stored key is this text plus the file path, so each file keeps its own
 * position.
 */
private const val PROGRESS_KEY = "play_pos:"

// 一行说明本机的后台下载能力：有下载内核时切后台也继续，否则只有直链下载。
fun capsBackgroundHint(): String {
    if (hlsIsReady()) {
        return "下载内核已就绪：切到后台也会继续下载，进度显示在通知栏"
    }
    return "下载内核不可用，改用系统下载：一次只下一个，请留在应用内直到完成"
}

fun loadTasks(): UTSArray<DlTask> {
    val out = utsArrayOf<DlTask>()
    val raw = uni_getStorageSync(TASKS_KEY)
    // When nothing is stored, or the stored value is not a string, the result is an empty list.
    if (raw !is String || raw == "") {
        return out
    }
    (JSON.parseArray(raw) ?: utsArrayOf<Any?>()).forEach(fun(o) {
        // Entries that are not objects are skipped. Missing fields fall back to empty text, status
        // pending and zero counts.
        if (o is UTSJSONObject) {
            out.push(DlTask(o.getString("id") ?: "", o.getString("vodId") ?: "", o.getString("nid") ?: "", o.getString("title") ?: "", o.getString("ep") ?: "", o.getString("url") ?: "", o.getString("status") ?: "pending", o.getNumber("total") ?: 0, o.getNumber("done") ?: 0, o.getString("path") ?: "", o.getString("error") ?: ""))
        }
    })
    return out
}

// 整个清单覆盖写入；逐字段取值，页面里的响应式包装也照样存下原始数据。
fun saveTasks(list: UTSArray<DlTask>) {
    val arr = utsArrayOf<UTSJSONObject>()
    list.forEach(fun(t) {
        // These keys must match the ones read in loadTasks, or the fields come back as defaults.
        arr.push(_uO("id" to t.id, "vodId" to t.vodId, "nid" to t.nid, "title" to t.title, "ep" to t.ep, "url" to t.url, "status" to t.status, "total" to t.total, "done" to t.done, "path" to t.path, "error" to t.error))
    })
    uni_setStorageSync(TASKS_KEY, JSON.stringify(arr))
}

/**
 * A linear scan returns the first matching index, or -1 when no task has that id.
 */
fun indexOfTask(list: UTSArray<DlTask>, id: String): Number {
    for (i in 0 until list.size) {
        if (list[i].id == id) {
            return i
        }
    }
    return -1
}

fun emptyTask(id: String, url: String, title: String, vodId: String, nid: String, ep: String): DlTask {
    // url comes second in the parameters but sixth in DlTask's order.
    return DlTask(id, vodId, nid, title, ep, url, "pending", 0, 0, "", "")
}

// ---- 当前唯一的直链下载 ----
private var activeId = ""
private var activeTask: DownloadTask? = null

/**
 * This overwrites the slot without aborting a task already in it.
 */
fun setActive(id: String, task: DownloadTask?) {
    activeId = id
    activeTask = task
}

fun activeTaskId(): String {
    return activeId
}

// 中断当前直链下载并空出位置，之后到达的回调因 id 不符而被忽略。
fun abortActive() {
    val task = activeTask
    // The slot is cleared before abort() runs, so anything the abort triggers already sees an
    // empty id.
    setActive("", null)
    task?.abort()
}

// ---- 页面间交接的参数（取走即清空）----
private var pendingDownload: DownloadArgs? = null
private var pendingPlayer: PlayerArgs? = null

fun setDownloadArgs(args: DownloadArgs) {
    pendingDownload = args
}

/**
 * A second call without a new set returns null, and two sets before a take keep only the latest.
 */
fun takeDownloadArgs(): DownloadArgs? {
    val args = pendingDownload
    pendingDownload = null
    return args
}

fun setPlayerArgs(args: PlayerArgs) {
    pendingPlayer = args
}

fun takePlayerArgs(): PlayerArgs? {
    val args = pendingPlayer
    pendingPlayer = null
    return args
}

// 与内核 DlTask.safe 同一规则：[0-9A-Za-z_-] 之外的字符换成 _，最长 48 位，空串给 "0"。
fun safeId(s: String): String {
    if (s == "") {
        return "0"
    }
    // Only ASCII letters and digits pass, so "a b/é" becomes "a_b__".
    val out = s.map { c -> if (c in '0'..'9' || c in 'a'..'z' || c in 'A'..'Z' || c == '_' || c == '-') c else '_' }.joinToString("")
    return if (out.length > 48) out.substring(0, 48) else out
}

/**
 * vodId "vod1" and nid "1" give "vod1_1"; safeId cleaning is not applied here.
 */
fun taskIdOf(vodId: String, nid: String): String {
    return vodId + "_" + nid
}

// 直链下载的成品放在内核下载目录旁：<downloads>/direct/<id>.mp4
fun downloadPathOf(id: String): String {
    val ctx = UTSAndroid.getAppContext()!!
    // This uses the parent of the external files folder, or the internal files folder when there
    // is none. The !! above throws if there is no app context.
    val parent = ctx.getExternalFilesDir(null)?.parentFile ?: ctx.filesDir
    val dir = File(File(parent, "downloads"), "direct")
    dir.mkdirs()
    return File(dir, id + ".mp4").absolutePath
}

fun saveProgress(path: String, pos: Number) {
    uni_setStorageSync(PROGRESS_KEY + path, pos)
}

fun readProgress(path: String): Number {
    val v = uni_getStorageSync(PROGRESS_KEY + path)
    // A missing or non-numeric value gives 0, so playback starts from the beginning.
    return if (v is Number) v else 0
}

fun lockPortrait() {
    UTSAndroid.getUniActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

fun lockLandscape() {
    // Sensor landscape allows either landscape direction, and nothing happens when there is no
    // activity.
    UTSAndroid.getUniActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
}
