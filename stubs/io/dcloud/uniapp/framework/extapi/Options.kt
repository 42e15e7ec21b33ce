// Stands in for the uni-app x runtime: option objects of app hooks and navigation.
package io.dcloud.uniapp.framework.extapi

open class OnLaunchOptions(open var path: String = "")

open class OnShowOptions(open var path: String = "")

open class NavigateToOptions(open var url: String)
