// Stands in for the uni-app x runtime: uni.getFileSystemManager() over real files; `/static/...`
// reads the shipped asset `static/...`, or the file in the folder the system property
// `uni.staticDir` names when that folder holds it.
package uts.sdk.modules.DCloudUniFileSystemManager

import io.dcloud.uts.UTSAndroid
import java.io.File

open class FileManagerSuccessResult(open var errMsg: String)

open class FileSystemManagerFail(open var errCode: Number, open var errMsg: String)

open class UnLinkOptions(
    open var filePath: String,
    open var success: ((res: FileManagerSuccessResult) -> Unit)? = null,
    open var fail: ((res: FileSystemManagerFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null,
)

open class FileSystemManager {
    fun unlink(options: UnLinkOptions) {
        val f = File(options.filePath)
        val ok = f.isFile && f.delete()
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            if (ok) {
                val res = FileManagerSuccessResult("unlink:ok")
                options.success?.invoke(res)
                options.complete?.invoke(res)
            } else {
                val err = FileSystemManagerFail(1300002, "unlink:fail no such file or directory, " + options.filePath)
                options.fail?.invoke(err)
                options.complete?.invoke(err)
            }
        }
    }

    /** The file's text when an encoding is given, else its bytes; throws when it can't be read. */
    fun readFileSync(filePath: String, encoding: String? = null): Any {
        val bytes = if (filePath.startsWith("/static/")) {
            val rel = filePath.removePrefix("/static/")
            val dir = System.getProperty("uni.staticDir")
            val local = if (dir.isNullOrEmpty()) null else File(dir, rel)
            if (local != null && local.isFile) local.readBytes()
            else UTSAndroid.getAppContext()!!.assets.open("static/" + rel).use { it.readBytes() }
        } else {
            File(filePath).readBytes()
        }
        return if (encoding == null) bytes else String(bytes, charset(if (encoding.equals("utf8", true)) "UTF-8" else encoding))
    }
}
