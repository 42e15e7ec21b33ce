/*
 * Data holder for download request arguments: url, title, vodId, nid and ep strings.
 */
package uni.UNIA890FD4

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DownloadArgs(@JsonNotNull var url: String, @JsonNotNull var title: String, @JsonNotNull var vodId: String, @JsonNotNull var nid: String, @JsonNotNull var ep: String) : UTSObject()
