/*
 * DlTask is a mutable record of one download, holding its ids, title, episode, url, status, total,
 * done, path and error, and __v_create can wrap it in a DlTaskReactiveObject.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.UTSReactiveObject
import io.dcloud.uts.JsonNotNull

open class DlTask(@JsonNotNull open var id: String, @JsonNotNull open var vodId: String, @JsonNotNull open var nid: String, @JsonNotNull open var title: String, @JsonNotNull open var ep: String, @JsonNotNull open var url: String, @JsonNotNull open var status: String, @JsonNotNull open var total: Number, @JsonNotNull open var done: Number, @JsonNotNull open var path: String, @JsonNotNull open var error: String) : UTSReactiveObject() {
    /**
     * Passes the readonly, shallow and skip flags to the wrapper unchanged, and the wrapper keeps
     * this instance as its raw task.
     */
    override fun __v_create(__v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): UTSReactiveObject {
        return DlTaskReactiveObject(this, __v_isReadonly, __v_isShallow, __v_skip)
    }
}
