// Stands in for the uni-app x runtime: one node of a rendered page (no drawing).
package io.dcloud.uniapp.host

class Node(val type: String, val props: Map<String, Any?>, val children: List<Node>, val text: String?) {
    /** This node and all below it, depth first. */
    fun all(): Sequence<Node> = sequenceOf(this) + children.asSequence().flatMap { it.all() }

    val classes: List<String> get() = props["class"]?.toString()?.split(' ')?.filter { it != "" }.orEmpty()

    /** Readable text dump, one node a line; comments (v-if leftovers) and handlers are left out. */
    fun dump(indent: String = ""): String {
        if (type == "#comment") return ""
        val attrs = props.filter { !it.key.startsWith("on") || it.value !is Function<*> }.map { "${it.key}=${it.value}" }
        val line = indent + type + (if (attrs.isEmpty()) "" else " " + attrs.joinToString(" ", "[", "]")) + (text?.let { " \"$it\"" } ?: "")
        return (listOf(line) + children.map { it.dump("$indent  ") }.filter { it != "" }).joinToString("\n")
    }

    override fun toString() = dump()
}
