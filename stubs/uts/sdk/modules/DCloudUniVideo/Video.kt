// Stands in for the uni-app x runtime: the video's context (its calls are recorded for the host)
// and its time-update event, which the host fires.
package uts.sdk.modules.DCloudUniVideo

import io.dcloud.uniapp.host.HostRecords
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uts.toString

open class VideoContext(open val id: String) {
    fun play() {
        HostRecords.videoCalls.add("play")
    }

    fun pause() {
        HostRecords.videoCalls.add("pause")
    }

    fun seek(position: Number) {
        HostRecords.videoCalls.add("seek:" + position.toString(10))
    }
}

open class UniVideoTimeUpdateEventDetail(open var currentTime: Number, open var duration: Number)

open class UniVideoTimeUpdateEvent(open val detail: UniVideoTimeUpdateEventDetail, type: String = "timeupdate") : UniEvent(type)
