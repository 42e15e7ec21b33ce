package uts.sdk.modules.lanvodorHls

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * addTask 返回：内核回执被规整为稳定结构，调用方不必自己 try/catch 解析。
 */
open class HlsAddResult (
	@JsonNotNull
	public var ok: Boolean = false,
	@JsonNotNull
	public var taskId: String,
	@JsonNotNull
	public var error: String,
) : UTSObject()
