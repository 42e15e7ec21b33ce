package uni.UNIA890FD4

// Array element filter: true for values that are not strings.
object NotStringFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        // null is not a String either, so it yields true.
        return it !is String
    }
}
