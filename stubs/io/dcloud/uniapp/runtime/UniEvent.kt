// Stands in for the uni-app x runtime: the base event handed to handlers.
package io.dcloud.uniapp.runtime

open class UniEvent(open val type: String = "")
