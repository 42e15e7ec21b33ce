// Stands in for the uni-app x runtime: the result of uni.getWindowInfo (sizes in dp).
package uts.sdk.modules.DCloudUniGetWindowInfo

open class GetWindowInfoResult(open var windowWidth: Number, open var windowHeight: Number, open var statusBarHeight: Number)
