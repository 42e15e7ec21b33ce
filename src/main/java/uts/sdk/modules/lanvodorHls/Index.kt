/*
 * Thin wrappers that forward each call to HlsNative and turn its replies into typed results,
 * mostly by parsing JSON strings. Empty ids or URLs, and in some functions thrown exceptions,
 * become fixed fallback values. Every function reads native state fresh, and nothing is cached
 * between calls.
 */
package uts.sdk.modules.lanvodorHls

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.numberEquals

// 探测 HlsNative 是否可用；异常时返回 false。
fun hlsIsReady(): Boolean {
	// Any Throwable, including a missing native binding, is swallowed, so the result falls through
	// to false.
	try { return HlsNative.isReady() } catch (e: Throwable) {}
	return false
}

// 入队新下载；native 以 JSON 回传结果，解析失败时返回 bad_reply。
fun hlsAddTask(options: HlsAddOptions): HlsAddResult {
	// The five option fields are passed by position, so their order must match the native
	// signature.
	val obj = JSON.parseObject(HlsNative.addTask(options.url, options.vodId, options.nid, options.title, options.epName))
		?: return HlsAddResult(false, "", "bad_reply")
	// A reply without "ok" counts as failure: for example, {"taskId":"a"} yields ok false, taskId
	// "a" and error "".
	val ok = obj.getBoolean("ok") ?: false
	val taskId = obj.getString("taskId") ?: ""
	val error = obj.getString("error") ?: ""
	return HlsAddResult(ok, taskId, error)
}

fun hlsPause(taskId: String) {
	// An empty id returns without crossing the bridge.
	if (taskId == "") return
	HlsNative.pause(taskId)
}

fun hlsResume(taskId: String) {
	if (taskId == "") return
	HlsNative.resume(taskId)
}

fun hlsRemove(taskId: String, deleteFiles: Boolean) {
	if (taskId == "") return
	HlsNative.remove(taskId, deleteFiles)
}

// 批量移除，返回 native 报告的移除数。
fun hlsRemoveMany(taskIds: UTSArray<String>): Number {
	// The ids are sent to native as a single JSON array string.
	if (numberEquals(taskIds.length, 0)) return 0
	return HlsNative.removeMany(JSON.stringify(taskIds))
}

// 取任务快照列表：native 返回 JSON 数组串，解析为 UTSArray；解析失败返回空数组。
fun hlsTasks(): UTSArray<HlsTaskSnapshot> {
	val s = HlsNative.tasksJson()
	// 空态快速通道：无任务直接返回空数组，不进 JSON 解析
	if (s == "" || s == "[]") return UTSArray<HlsTaskSnapshot>()
	val out = JSON.parse<UTSArray<HlsTaskSnapshot>>(s)
	// If the parse returns null, the caller gets an empty array instead.
	return out ?: UTSArray<HlsTaskSnapshot>()
}

// 自动续传所有未完成任务。
fun hlsAutoResume() {
	HlsNative.autoResume()
}

// 存储统计 JSON {videos,temp,total,tasks,done}，缺失字段按 0 处理。
fun hlsStorage(): HlsStorageInfo {
	val obj = JSON.parseObject(HlsNative.storageJson())
	// An unparseable reply gives all zeros rather than null.
	if (obj == null) return HlsStorageInfo(0, 0, 0, 0, 0)
	return HlsStorageInfo(
		obj.getNumber("videos") ?: 0,
		obj.getNumber("temp") ?: 0,
		obj.getNumber("total") ?: 0,
		obj.getNumber("tasks") ?: 0,
		obj.getNumber("done") ?: 0
	)
}

fun hlsClearTemp(): Boolean {
	return HlsNative.clearTemp()
}

// 插件版本号，同步调用；异常时返回 ""。
fun hlsVersion(): String {
	try { return HlsNative.version() } catch (e: Throwable) {}
	return ""
}

// 已完成视频的绝对路径。
fun hlsAbsPath(vodId: String, nid: String, fileName: String): String {
	return HlsNative.absPathOf(vodId, nid, fileName)
}

// 缓存字节数；取不到返 -1。
fun hlsCacheSize(): Number {
	try { return HlsNative.cacheSize() } catch (e: Throwable) {}
	// Returning -1 lets callers tell a failure apart from a real size of 0.
	return -1
}

// 清除缓存，返回释放字节数；异常时返 0。
fun hlsClearCache(): Number {
	try { return HlsNative.clearCache() } catch (e: Throwable) {}
	return 0
}

// 存储所在分区的剩余空间；取不到返 -1。
fun hlsFreeSpace(): Number {
	try { return HlsNative.freeSpace() } catch (e: Throwable) {}
	return -1
}

// 用外部应用打开 URL；空 URL 直接 false 不过桥。
fun hlsOpenExternal(url: String): Boolean {
	if (url == "") return false
	try { return HlsNative.openExternal(url) } catch (e: Throwable) {}
	return false
}
