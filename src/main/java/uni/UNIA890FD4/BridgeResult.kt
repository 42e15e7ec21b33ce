/*
 * Data holder with four non-null string fields: target, value, extra and reply.
 */
package uni.UNIA890FD4

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class BridgeResult(@JsonNotNull var target: String, @JsonNotNull var value: String, @JsonNotNull var extra: String, @JsonNotNull var reply: String) : UTSObject()
