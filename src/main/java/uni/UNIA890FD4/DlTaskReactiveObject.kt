/*
 * Wraps a DlTask so that every property read and write goes through the wrapped raw object, not
 * the wrapper's own fields. Each setter first asks __v_canSet, then stores the value on __v_raw
 * and hands the old and new values to _tRS. Each getter hands the raw value and the readonly and
 * shallow flags to _tRG and returns its result. Clones share one raw DlTask, so a write through
 * any of them changes the same task.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.vue.IUTSReactive
import io.dcloud.uniapp.vue._tRG
import io.dcloud.uniapp.vue._tRS

/**
 * The raw task's values are copied into the DlTask constructor, but the overridden accessors below
 * read and write __v_raw, so those inherited copies are never updated after construction.
 */
class DlTaskReactiveObject(__v_raw: DlTask, __v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean) : DlTask(__v_raw.id, __v_raw.vodId, __v_raw.nid, __v_raw.title, __v_raw.ep, __v_raw.url, __v_raw.status, __v_raw.total, __v_raw.done, __v_raw.path, __v_raw.error), IUTSReactive<DlTask> {
    /**
     * The underlying task holds all property state, and it can be shared with other wrappers made
     * by __v_clone.
     */
    override var __v_raw: DlTask = __v_raw
    override var __v_isReadonly: Boolean = __v_isReadonly
    override var __v_isShallow: Boolean = __v_isShallow
    override var __v_skip: Boolean = __v_skip
    /**
     * Wraps this.__v_raw rather than this, so cloning never nests one wrapper inside another and
     * only the flags differ.
     */
    override fun __v_clone(__v_isReadonly: Boolean, __v_isShallow: Boolean, __v_skip: Boolean): DlTaskReactiveObject {
        return DlTaskReactiveObject(this.__v_raw, __v_isReadonly, __v_isShallow, __v_skip)
    }
    override var id: String
        set(value) {
            // When __v_canSet refuses the key, the write is dropped silently: __v_raw keeps its
            // value and _tRS is not called.
            if (!(this.__v_canSet("id"))) return
            // The old value is captured before the assignment so that _tRS gets both values; for
            // example, changing id from "a" to "b" passes "a" and then "b".
            val oldValue: String = this.__v_raw.id
            this.__v_raw.id = value
            _tRS(this.__v_raw, "id", oldValue, value)
        }
        get() {
            // Returns whatever _tRG gives back for the raw value under this wrapper's readonly and
            // shallow flags, not __v_raw.id directly.
            return _tRG(__v_raw, "id", __v_raw.id, this.__v_isReadonly, this.__v_isShallow)
        }
    override var vodId: String
        set(value) {
            // Every setter below repeats the id pattern with its own key string. Keeping that
            // string equal to the property name keeps the key given to __v_canSet, _tRS and _tRG
            // in line with the field that actually changes.
            if (!(this.__v_canSet("vodId"))) return
            val oldValue: String = this.__v_raw.vodId
            this.__v_raw.vodId = value
            _tRS(this.__v_raw, "vodId", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "vodId", __v_raw.vodId, this.__v_isReadonly, this.__v_isShallow)
        }
    override var nid: String
        set(value) {
            if (!(this.__v_canSet("nid"))) return
            val oldValue: String = this.__v_raw.nid
            this.__v_raw.nid = value
            _tRS(this.__v_raw, "nid", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "nid", __v_raw.nid, this.__v_isReadonly, this.__v_isShallow)
        }
    override var title: String
        set(value) {
            if (!(this.__v_canSet("title"))) return
            val oldValue: String = this.__v_raw.title
            this.__v_raw.title = value
            _tRS(this.__v_raw, "title", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "title", __v_raw.title, this.__v_isReadonly, this.__v_isShallow)
        }
    override var ep: String
        set(value) {
            if (!(this.__v_canSet("ep"))) return
            val oldValue: String = this.__v_raw.ep
            this.__v_raw.ep = value
            _tRS(this.__v_raw, "ep", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "ep", __v_raw.ep, this.__v_isReadonly, this.__v_isShallow)
        }
    override var url: String
        set(value) {
            if (!(this.__v_canSet("url"))) return
            val oldValue: String = this.__v_raw.url
            this.__v_raw.url = value
            _tRS(this.__v_raw, "url", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "url", __v_raw.url, this.__v_isReadonly, this.__v_isShallow)
        }
    override var status: String
        set(value) {
            if (!(this.__v_canSet("status"))) return
            val oldValue: String = this.__v_raw.status
            this.__v_raw.status = value
            _tRS(this.__v_raw, "status", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "status", __v_raw.status, this.__v_isReadonly, this.__v_isShallow)
        }
    override var total: Number
        set(value) {
            if (!(this.__v_canSet("total"))) return
            // Numeric fields follow the same order, with old and new values typed as Number; for
            // example, total going from 10 to 12 passes 10 and then 12 to _tRS.
            val oldValue: Number = this.__v_raw.total
            this.__v_raw.total = value
            _tRS(this.__v_raw, "total", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "total", __v_raw.total, this.__v_isReadonly, this.__v_isShallow)
        }
    override var done: Number
        set(value) {
            if (!(this.__v_canSet("done"))) return
            val oldValue: Number = this.__v_raw.done
            this.__v_raw.done = value
            _tRS(this.__v_raw, "done", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "done", __v_raw.done, this.__v_isReadonly, this.__v_isShallow)
        }
    override var path: String
        set(value) {
            if (!(this.__v_canSet("path"))) return
            val oldValue: String = this.__v_raw.path
            this.__v_raw.path = value
            _tRS(this.__v_raw, "path", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "path", __v_raw.path, this.__v_isReadonly, this.__v_isShallow)
        }
    override var error: String
        set(value) {
            if (!(this.__v_canSet("error"))) return
            val oldValue: String = this.__v_raw.error
            this.__v_raw.error = value
            // By the time this runs, __v_raw.error already holds the new value.
            _tRS(this.__v_raw, "error", oldValue, value)
        }
        get() {
            return _tRG(__v_raw, "error", __v_raw.error, this.__v_isReadonly, this.__v_isShallow)
        }
}
