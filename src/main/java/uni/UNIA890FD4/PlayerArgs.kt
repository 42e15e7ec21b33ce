/*
 * Holds a non-null path and title, both set by the only constructor and both marked @JsonNotNull.
 */
@file:Suppress("MUST_BE_INITIALIZED_OR_FINAL_OR_ABSTRACT")

package uni.UNIA890FD4

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PlayerArgs : UTSObject {
    @JsonNotNull
    open var path: String
    @JsonNotNull
    open var title: String
    constructor(path: String, title: String) : super() {
        this.path = path
        this.title = title
    }
}
