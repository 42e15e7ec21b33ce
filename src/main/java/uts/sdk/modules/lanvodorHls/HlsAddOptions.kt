package uts.sdk.modules.lanvodorHls

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 加入下载的参数（对应 addTask 入参）。
 */
open class HlsAddOptions (
	@JsonNotNull
	public var url: String,
	@JsonNotNull
	public var vodId: String,
	@JsonNotNull
	public var nid: String,
	@JsonNotNull
	public var title: String,
	@JsonNotNull
	public var epName: String,
) : UTSObject()
