// Stands in for the uni-app x runtime: the host's driver. It launches nothing itself (see
// UniHostActivity); it reads the page stack, renders the current page to Nodes, fires handlers,
// presses back and hands on the records of the API stand-ins.
package io.dcloud.uniapp.host

import io.dcloud.uniapp.framework.OnBackPressOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniRouter
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.vue.withInstance

object UniHost {
    /** Bumped by every reactive write and page change. */
    var changes = 0
    var exited = false

    val currentPage: Page? get() = UniRouter.stack.lastOrNull()?.second
    fun routeOf(page: Page?): String? = UniRouter.stack.firstOrNull { it.second === page }?.first

    private var last: Node? = null

    /** Runs the current page's render function again. */
    fun render(): Node {
        val ins = currentPage?.__ins ?: error("no page")
        return (withInstance(ins) { ins.render!!.invoke() } as Node).also { last = it }
    }

    fun dump(): String = render().dump()

    fun find(text: String): Node? {
        val all = render().all().filter { it.text != null }.toList()
        return all.firstOrNull { it.text == text } ?: all.firstOrNull { it.text!!.contains(text) }
    }

    fun findAllByClass(cls: String): List<Node> = render().all().filter { cls in it.classes }.toList()
    fun findByClass(cls: String): Node? = findAllByClass(cls).firstOrNull()
    fun findById(id: String): Node? = render().all().firstOrNull { it.props["id"] == id }

    /**
     * Calls the node's on<Type> handler ("click" -> onClick) with arg, or a plain UniEvent. A node
     * without one passes the event up to its parents in the last render, as events bubble.
     */
    @Suppress("UNCHECKED_CAST")
    fun fire(node: Node, type: String, arg: Any? = null): Any? {
        val key = "on" + type.replaceFirstChar { it.uppercase() }
        fun path(n: Node): List<Node>? = if (n === node) listOf(n) else n.children.firstNotNullOfOrNull { path(it) }?.let { it + n }
        val h = (path(last ?: node) ?: listOf(node)).firstNotNullOfOrNull { it.props[key] } ?: error("no $key on ${node.type}")
        val r = if (h is Function0<*>) h.invoke() else (h as Function1<Any?, Any?>).invoke(arg ?: UniEvent(type))
        changes++
        return r
    }

    /** The page's back-press hooks; unless one returns true, back one page, or exit at the first. */
    fun back() {
        val page = currentPage ?: return
        if (page.__ins.callHook("onBackPress", OnBackPressOptions()).any { it == true }) return
        if (UniRouter.stack.size > 1) UniRouter.navigateBack(1) else UniRouter.exit()
    }

    fun hideApp() {
        currentPage?.__ins?.callHook("onHide")
        (io.dcloud.uniapp.framework.getAppVm())?.__ins?.callHook("onAppHide")
    }

    fun showApp() {
        (io.dcloud.uniapp.framework.getAppVm())?.__ins?.callHook("onAppShow", io.dcloud.uniapp.framework.extapi.OnShowOptions(routeOf(currentPage) ?: ""))
        currentPage?.__ins?.callHook("onShow")
    }

    val modal get() = HostRecords.modal
    fun answerModal(confirm: Boolean) = HostRecords.answerModal(confirm)
    val toasts: List<String> get() = HostRecords.toasts
    val evalJs: List<String> get() = HostRecords.evalJs
    val webviewCalls: List<String> get() = HostRecords.webviewCalls
    val videoCalls: List<String> get() = HostRecords.videoCalls
    fun setNetwork(connected: Boolean) = HostRecords.setNetwork(connected)

    /** Clears all host state: pages, app, flags and the API records. */
    fun reset() {
        UniRouter.clear()
        changes = 0
        exited = false
        last = null
        HostRecords.reset()
    }
}
