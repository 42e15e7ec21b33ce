/*
 * Data holder of cache figures: an ok flag that defaults to false, plus numeric limit, web, video,
 * temp, total, tasks, done and free.
 */
package uni.UNIA890FD4

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CacheReply(@JsonNotNull var ok: Boolean = false, @JsonNotNull var limit: Number, @JsonNotNull var web: Number, @JsonNotNull var video: Number, @JsonNotNull var temp: Number, @JsonNotNull var total: Number, @JsonNotNull var tasks: Number, @JsonNotNull var done: Number, @JsonNotNull var free: Number) : UTSObject()
