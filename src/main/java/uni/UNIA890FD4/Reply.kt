package uni.UNIA890FD4

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// 下载端应答结构。
open class Reply (
    @JsonNotNull
    open var ok: Boolean = false, // Boolean
    @JsonNotNull
    open var error: String, // String
    @JsonNotNull
    open var tasks: UTSArray<WebTask>, // UTSArray<WebTask>
    @JsonNotNull
    open var files: UTSArray<WebFile>, // UTSArray<WebFile>
    @JsonNotNull
    open var downloader: Boolean = false, // Boolean
    @JsonNotNull
    open var version: String, // String
    @JsonNotNull
    open var removed: Number, // Number
    @JsonNotNull
    open var failed: Number, // Number
    @JsonNotNull
    open var free: Number, // Number
): UTSObject()
