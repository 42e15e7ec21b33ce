/*
 * Data holder for the result of clearing a cache: an ok flag that defaults to false, plus web,
 * temp, freed and limit numbers.
 */
package uni.UNIA890FD4

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ClearCacheReply(@JsonNotNull var ok: Boolean = false, @JsonNotNull var web: Number, @JsonNotNull var temp: Number, @JsonNotNull var freed: Number, @JsonNotNull var limit: Number) : UTSObject()
