// Stands in for the uni-app x runtime: the web-view's context (its calls are recorded for the host)
// and its events, which the host fires.
package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uniapp.host.HostRecords
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class WebviewContext(open val id: String) {
    /**
     * No script runs here; the string is only appended to HostRecords.evalJs, whereas uni-app x's
     * evalJS runs it in the web-view's page.
     */
    fun evalJS(js: String) {
        HostRecords.evalJs.add(js)
    }

    fun back() {
        HostRecords.webviewCalls.add("back")
    }
}

open class UniWebViewMessageEventDetail(open var data: UTSArray<UTSJSONObject>)

open class UniWebViewMessageEvent(open val detail: UniWebViewMessageEventDetail, type: String = "message") : UniEvent(type)

open class UniWebViewLoadingEventDetail(open var url: String)

open class UniWebViewLoadingEvent(open val detail: UniWebViewLoadingEventDetail, type: String = "loading") : UniEvent(type)

open class UniWebViewLoadEventDetail(open var url: String)

open class UniWebViewLoadEvent(open val detail: UniWebViewLoadEventDetail, type: String = "load") : UniEvent(type)

open class UniWebViewErrorEventDetail(open var errCode: Number, open var errMsg: String, open var url: String)

open class UniWebViewErrorEvent(open val detail: UniWebViewErrorEventDetail, type: String = "error") : UniEvent(type)

open class UniWebViewDownloadEventDetail(open var url: String, open var userAgent: String, open var contentDisposition: String, open var mimetype: String, open var contentLength: Number)

open class UniWebViewDownloadEvent(open val detail: UniWebViewDownloadEventDetail, type: String = "download") : UniEvent(type)
