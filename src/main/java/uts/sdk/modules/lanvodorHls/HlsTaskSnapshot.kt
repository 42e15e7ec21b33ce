package uts.sdk.modules.lanvodorHls

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 任务快照（对应 getTasks() 数组元素）。
 * path 为带 downloads/ 前缀的相对路径，absPath 为本机绝对路径。
 */
open class HlsTaskSnapshot (
	@JsonNotNull
	public var taskId: String,
	@JsonNotNull
	public var vodId: String,
	@JsonNotNull
	public var nid: String,
	@JsonNotNull
	public var title: String,
	@JsonNotNull
	public var epName: String,
	@JsonNotNull
	public var url: String,
	@JsonNotNull
	public var status: String,
	@JsonNotNull
	public var done: Number,
	@JsonNotNull
	public var total: Number,
	@JsonNotNull
	public var bytes: Number,
	@JsonNotNull
	public var size: Number,
	@JsonNotNull
	public var path: String,
	@JsonNotNull
	public var absPath: String,
	@JsonNotNull
	public var error: String,
) : UTSObject()
