// Stands in for the uni-app x runtime: the options of uni.showToast.
package uts.sdk.modules.DCloudUniPrompt

open class ShowToastOptions(open var title: String, open var icon: String? = null, open var duration: Number? = null)
