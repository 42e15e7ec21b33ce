package uni.UNIA890FD4

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 下载任务快照。
open class WebTask (
    @JsonNotNull
    open var taskId: String, // String
    @JsonNotNull
    open var vodId: String, // String
    @JsonNotNull
    open var nid: String, // String
    @JsonNotNull
    open var title: String, // String
    @JsonNotNull
    open var epName: String, // String
    @JsonNotNull
    open var url: String, // String
    @JsonNotNull
    open var status: String, // String
    @JsonNotNull
    open var total: Number, // Number
    @JsonNotNull
    open var done: Number, // Number
    @JsonNotNull
    open var bytes: Number, // Number
    @JsonNotNull
    open var size: Number, // Number
    @JsonNotNull
    open var percent: Number, // Number
    @JsonNotNull
    open var path: String, // String
    @JsonNotNull
    open var error: String, // String
    @JsonNotNull
    open var estimated: Boolean = false, // Boolean
    @JsonNotNull
    open var updated: Number, // Number
): UTSObject()
