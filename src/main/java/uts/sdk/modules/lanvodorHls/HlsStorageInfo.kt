package uts.sdk.modules.lanvodorHls

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 本地缓存占用（对应 getStorageInfo）。
 */
open class HlsStorageInfo (
	@JsonNotNull
	public var videos: Number,
	@JsonNotNull
	public var temp: Number,
	@JsonNotNull
	public var total: Number,
	@JsonNotNull
	public var tasks: Number,
	@JsonNotNull
	public var done: Number,
) : UTSObject()
