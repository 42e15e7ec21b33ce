package uni.UNIA890FD4

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 视频文件元信息。
open class WebFile (
    @JsonNotNull
    open var id: String, // String
    @JsonNotNull
    open var taskId: String, // String
    @JsonNotNull
    open var vodId: String, // String
    @JsonNotNull
    open var nid: String, // String
    @JsonNotNull
    open var name: String, // String
    @JsonNotNull
    open var path: String, // String
    @JsonNotNull
    open var size: Number, // Number
    @JsonNotNull
    open var ext: String, // String
): UTSObject()
