/*
 * A stateless singleton that passes a URL string straight to
 * GenPagesIndexIndex.gen_openExternal_fn.
 */
package uni.UNIA890FD4

internal object GenPagesIndexIndexOpenExternal: Function1<String, Unit> {
    override operator fun invoke(url: String) {
        GenPagesIndexIndex.gen_openExternal_fn(url)
    }
}
