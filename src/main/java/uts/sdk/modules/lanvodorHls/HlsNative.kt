/*
 * Bridges the app's download module to the download engine and to Android system services,
 * returning only JSON strings or primitive values. Each public call wraps its engine call so that
 * failures turn into fixed defaults instead of exceptions. Task results are reshaped on the way
 * out: addTask replies become an ok/taskId/error object, and task snapshots get a downloads/ path,
 * an absPath and a percent. The application Context comes from a reflective lookup, and the
 * download root, cache and free-space queries are all built on it.
 */
package uts.sdk.modules.lanvodorHls

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.StatFs

import com.lanvodor.download.DownloadManager

import java.io.File
import java.lang.reflect.Method

import org.json.JSONArray
import org.json.JSONObject

/**
 * 原生层：只做系统能力与下载内核桥接，结果以 JSON 串或基本类型返回。
 */
object HlsNative {
	/**
	 * Reads the process Application through ActivityThread.currentApplication by reflection. Any
	 * failure yields null, so every caller must handle a missing Context.
	 */
	private fun appContext(): Context? {
		try {
			val clazz: Class<*> = Class.forName("android.app.ActivityThread")
			val method: Method = clazz.getDeclaredMethod("currentApplication")
			method.setAccessible(true)
			val app = method.invoke(null)
			if (app is Context) return app
		} catch (_: Throwable) {}
		return null
	}

	/**
	 * Uses the parent of the external files directory, and falls back to the internal files
	 * directory when that is unavailable. The download root is the "downloads" child of that
	 * parent.
	 */
	private fun downloadsRoot(): File? {
		val ctx = appContext() ?: return null
		var base: File? = null
		try { base = ctx.getExternalFilesDir(null) } catch (_: Throwable) {}
		val parent = base?.parentFile ?: (ctx.getFilesDir() ?: return null)
		return File(parent, "downloads")
	}

	/* ================= 引擎 ================= */
	fun isReady(): Boolean {
		return try { DownloadManager.isReady() } catch (_: Throwable) { false }
	}

	fun version(): String {
		return try { DownloadManager.version() } catch (_: Throwable) { "0" }
	}

	/* ================= 任务 ================= */

	/** 只保留字母、数字、_ 和 -（其余替换为 _），最长 48 位，空串返回 "0"。 */
	private fun safe(s: String): String {
		// Example: "a b/c" becomes "a_b_c". The result keeps the input length, capped at 48
		// characters.
		if (s.length == 0) return "0"
		val b = StringBuilder()
		for (c in s) {
			b.append(if (c in '0'..'9' || c in 'a'..'z' || c in 'A'..'Z' || c == '_' || c == '-') c else '_')
		}
		var r = b.toString()
		if (r.length > 48) r = r.substring(0, 48)
		return if (r.isEmpty()) "0" else r
	}

	/** 加入下载，返回规整 JSON 串。 */
	fun addTask(url: String, vodId: String, nid: String, title: String, epName: String): String {
		if (url.length == 0) {
			return "{\"ok\":false,\"taskId\":\"\",\"error\":\"url_required\"}"
		}
		val p = JSONObject()
		try {
			p.put("url", url)
			p.put("vodId", safe(vodId))
			p.put("nid", safe(nid))
			p.put("title", title)
			p.put("epName", epName)
			// First tries to resume a task under the sanitized key vodId_nid, ignoring any
			// failure, and only then submits the new task.
			try { DownloadManager.resume(safe(vodId) + "_" + safe(nid)) } catch (_: Throwable) {}
			val raw: String = DownloadManager.addTask(p.toString())
			return normalizeAdd(raw)
		} catch (_: Throwable) {
			return "{\"ok\":false,\"taskId\":\"\",\"error\":\"add_failed\"}"
		}
	}

	private fun normalizeAdd(raw: String): String {
		var ok = false
		var taskId = ""
		var err = ""
		try {
			val o = JSONObject(raw)
			taskId = o.optString("taskId", "")
			err = o.optString("error", "")
			// Success needs a non-empty taskId and an empty error. A reply of
			// {"taskId":"t","error":"busy"} gives ok=false with error "busy", and {} gives
			// ok=false with error "add_failed".
			ok = taskId.length > 0 && err.length == 0
			val out = JSONObject()
			out.put("ok", ok)
			out.put("taskId", taskId)
			out.put("error", if (ok) "" else (if (err.length > 0) err else "add_failed"))
			return out.toString()
		} catch (_: Throwable) {
			return "{\"ok\":false,\"taskId\":\"\",\"error\":\"bad_reply\"}"
		}
	}

	fun pause(taskId: String) {
		try { DownloadManager.pause(taskId) } catch (_: Throwable) {}
	}

	fun resume(taskId: String) {
		try { DownloadManager.resume(taskId) } catch (_: Throwable) {}
	}

	fun remove(taskId: String, deleteFiles: Boolean) {
		try { DownloadManager.remove(taskId, deleteFiles) } catch (_: Throwable) {}
	}

	fun removeMany(idsJson: String): Int {
		try {
			val o = JSONObject(DownloadManager.removeMany(idsJson))
			// Returns the count only when the engine reports ok; a missing ok, an unparsable reply
			// or a throw all give 0.
			if (o.optBoolean("ok", false)) return o.optInt("removed", 0)
		} catch (_: Throwable) {}
		return 0
	}

	fun autoResume() {
		try { DownloadManager.autoResume() } catch (_: Throwable) {}
	}

	/** 任务快照列表（JSON array）。path 加上 downloads/ 前缀，absPath 为本机绝对路径。 */
	fun tasksJson(): String {
		var raw = "[]"
		try { raw = DownloadManager.getTasks() } catch (_: Throwable) { return "[]" }
		// An empty reply is normalized to "[]", and "[]" itself skips parsing.
		if (raw.isEmpty() || raw == "[]") return "[]"
		try {
			val arr = JSONArray(raw)
			val base = downloadsRoot()
			for (i in 0 until arr.length()) {
				val o = arr.optJSONObject(i) ?: continue
				var p = o.optString("path", "")
				// Example: "_downloads/12/3/video.mp4" becomes path "downloads/12/3/video.mp4",
				// with absPath set to root/12/3/video.mp4.
				if (p.startsWith("_downloads/")) p = p.substring("_downloads/".length)
				if (p.length > 0) {
					o.put("path", "downloads/" + p)
					o.put("absPath", if (base != null) File(base, p).absolutePath else "")
				} else {
					o.put("absPath", "")
				}
				if (!o.has("percent")) {
					val tot = o.optInt("total", 0)
					val dn = o.optInt("done", 0)
					// Integer division truncates, so done=7 and total=9 gives 77. A total of 0
					// gives 0 instead of dividing by zero.
					o.put("percent", if (tot > 0) (dn * 100 / tot) else 0)
				}
			}
			return arr.toString()
		} catch (_: Throwable) {
			// If parsing fails, the engine's string is returned unchanged, without absPath or
			// percent added.
			return raw
		}
	}

	fun storageJson(): String {
		val out = JSONObject()
		try {
			val o = JSONObject(DownloadManager.getStorageInfo())
			val video = o.optLong("video", 0)
			val temp = o.optLong("temp", 0)
			out.put("videos", video)
			out.put("temp", temp)
			// The engine key "video" is renamed to "videos". A missing total defaults to
			// video+temp.
			out.put("total", o.optLong("total", video + temp))
			out.put("tasks", o.optInt("tasks", 0))
			out.put("done", o.optInt("done", 0))
		} catch (_: Throwable) {
			// The failure branch writes only three zero fields and leaves out tasks and done.
			out.put("videos", 0L)
			out.put("temp", 0L)
			out.put("total", 0L)
		}
		return out.toString()
	}

	fun clearTemp(): Boolean {
		return try { JSONObject(DownloadManager.clearTemp()).optBoolean("ok", false) } catch (_: Throwable) { false }
	}

	/** 清缓存：用 Context.cacheDir 即可，返回 -1 表示取不到缓存目录。 */
	fun cacheSize(): Long {
		// Returns -1 when there is no cache directory, while clearCache returns 0 in that case.
		val d = cacheDirOrNull() ?: return -1L
		return dirSize(d)
	}

	fun clearCache(): Long {
		val d = cacheDirOrNull() ?: return 0L
		val before = dirSize(d)
		wipe(d)
		val after = dirSize(d)
		// Reports the bytes freed, measured as the size before minus the size after. Files that
		// could not be deleted reduce this number, and the result never goes below 0.
		return if (before > after) before - after else 0L
	}

	/** App 缓存目录，取不到时为 null。 */
	private fun cacheDirOrNull(): File? {
		return try { appContext()?.cacheDir } catch (_: Throwable) { null }
	}

	private fun dirSize(f: File): Long {
		try {
			if (!f.exists()) return 0L
			if (f.isFile) return f.length()
			var s = 0L
			val ks = f.listFiles() ?: return 0L
			for (k in ks) s += dirSize(k)
			return s
		} catch (_: Throwable) { return 0L }
	}

	/**
	 * Deletes the contents of f but keeps f itself. Subdirectories are emptied first because
	 * File.delete fails on a non-empty directory.
	 */
	private fun wipe(f: File) {
		try {
			val ks = f.listFiles() ?: return
			for (k in ks) {
				try {
					if (k.isDirectory) wipe(k)
					k.delete()
				} catch (_: Throwable) {}
			}
		} catch (_: Throwable) {}
	}

	/* ================= 本地交互 ================= */

	/** 本机文件的绝对路径（downloads/<vod>/<nid>/<name>），文件名为空时用 video.mp4。 */
	fun absPathOf(vodId: String, nid: String, fileName: String): String {
		val root = downloadsRoot() ?: return ""
		val file = if (fileName.length == 0) "video.mp4" else fileName
		return File(File(File(root, safe(vodId)), safe(nid)), file).absolutePath
	}

	fun freeSpace(): Long {
		return try {
			val app = appContext() ?: return -1L
			// Measures the filesystem that holds the internal files directory, as the bytes
			// available to this app.
			val stat = StatFs(app.getFilesDir().getAbsolutePath())
			return stat.getAvailableBytes()
		} catch (_: Throwable) { -1L }
	}

	/** 用系统外部浏览器打开 http(s) 链接（纯原生 Intent.ACTION_VIEW）。 */
	fun openExternal(url: String): Boolean {
		if (url.length == 0) return false
		val lower = url.lowercase()
		// The scheme check ignores case, but the original url is parsed unchanged.
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
		val ctx = appContext() ?: return false
		return try {
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
			// Application context rather than from an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			ctx.startActivity(intent)
			true
		} catch (_: Throwable) { false }
	}
}
