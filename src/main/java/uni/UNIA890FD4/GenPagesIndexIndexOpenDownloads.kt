/*
 * A stateless singleton taking no arguments that simply calls
 * GenPagesIndexIndex.gen_openDownloads_fn.
 */
package uni.UNIA890FD4

internal object GenPagesIndexIndexOpenDownloads: Function0<Unit> {
    override operator fun invoke() {
        GenPagesIndexIndex.gen_openDownloads_fn()
    }
}
