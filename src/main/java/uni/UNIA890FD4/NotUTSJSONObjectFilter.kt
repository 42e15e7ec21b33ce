package uni.UNIA890FD4

import io.dcloud.uts.UTSJSONObject

// Array element filter: true for values that are not UTSJSONObject instances.
object NotUTSJSONObjectFilter : (Any?) -> Boolean {
    override fun invoke(v: Any?): Boolean {
        // null is not a UTSJSONObject either, so it yields true.
        return v !is UTSJSONObject
    }
}
