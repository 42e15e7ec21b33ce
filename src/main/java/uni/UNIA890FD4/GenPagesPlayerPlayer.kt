/*
 * Runs a full-screen video player page. On load it takes the arguments from takePlayerArgs, turns
 * the path into a playable source and resumes at the position from readProgress. The setup closure
 * holds reactive refs that the render function reads, plus plain local variables for the timers,
 * the last saved and last reported position, and a lazily created VideoContext. Video time updates
 * refresh the shown time and call saveProgress after every 10 seconds of movement, and hiding,
 * unloading or tapping back writes the last position. The controls fade in, hide themselves after
 * 4 seconds, and each tap on them restarts that countdown.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.extapi.createVideoContext
import io.dcloud.uniapp.extapi.getWindowInfo
import io.dcloud.uniapp.extapi.navigateBack
import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.UniSliderChangeEvent
import io.dcloud.uniapp.framework.onHide
import io.dcloud.uniapp.framework.onLoad
import io.dcloud.uniapp.framework.onShow
import io.dcloud.uniapp.framework.onUnload
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.unref
import io.dcloud.uniapp.vue.resolveComponent
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._cV
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.shared.isTrue
import io.dcloud.uniapp.vue.shared._nC
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.setTimeout
import io.dcloud.uts.console
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals
import io.dcloud.uts.div
import io.dcloud.uts.rem
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.toString
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEvent
import uts.sdk.modules.DCloudUniVideo.VideoContext

/**
 * Page whose instance serves as the component proxy; all of its behaviour is built by the
 * companion's setup.
 */
open class GenPagesPlayerPlayer : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer) {}
    companion object {
        /**
         * Runs once per page instance: it creates the state, registers the lifecycle hooks, then
         * returns the render function, which runs again whenever a ref it read changes.
         */
        @Suppress("UNUSED_PARAMETER", "UNUSED_VARIABLE")
        var setup: (__props: GenPagesPlayerPlayer) -> Any? = fun(__props): Any? {
            val __ins = getCurrentInstance()!!
            val _ctx = __ins.proxy as GenPagesPlayerPlayer
            val _cache = __ins.renderCache
            // An empty string means there is nothing to play, so the render shows the empty-state
            // view instead of the video.
            val src = ref("")
            // Passed as initial-time to the video and set only in onLoad, so the video starts at
            // the saved position.
            val startTime = ref<Number>(0)
            // Controls count as visible only when ctrlShow and ctrlFade are both true: ctrlShow
            // mounts the overlays and ctrlFade removes the dim class so they fade in.
            val ctrlShow = ref(false)
            val ctrlFade = ref(false)
            val playing = ref(false)
            val cur = ref<Number>(0)
            val dur = ref<Number>(0)
            val landscape = ref(false)
            // Millisecond timestamp of the last accepted fullscreen tap; 0 means no tap yet, which
            // turns the debounce off.
            var lastFullscreenTap: Number = 0
            // The default matches the back button's stylesheet top; onLoad replaces it when the
            // window reports a status bar height.
            val topOffset = ref("56px")
            // Stays empty when no arguments arrive, which turns off every progress save.
            var filePath = ""
            // lastSaved is the position last passed to saveProgress; lastCur is the latest
            // position the video reported, kept unrounded.
            var lastSaved: Number = 0
            var lastCur: Number = 0
            var vctx: VideoContext? = null
            // Timer handles, where 0 means no timer is pending.
            var hideTimer: Number = 0
            var fadeTimer: Number = 0
            // While a slider drag is under way, time updates leave cur alone so the thumb does not
            // jump back under the finger.
            var seeking = false
            fun gen_toSrc_fn(s: String): String {
                if (s == "") {
                    return ""
                }
                if (s.startsWith("http://")) {
                    return s
                }
                if (s.startsWith("https://")) {
                    return s
                }
                if (s.startsWith("file://")) {
                    return s
                }
                return "file://" + s
            }
            val toSrc = ::gen_toSrc_fn
            // Writes lastCur unless there is no file, no position past 0, or the value equals the
            // last write, so calling it from onHide, onUnload and goBack in turn saves at most
            // once.
            fun gen_flushProgress_fn() {
                if (filePath == "") {
                    return
                }
                if (lastCur <= 0) {
                    return
                }
                if (numberEquals(lastCur, lastSaved)) {
                    return
                }
                lastSaved = lastCur
                saveProgress(filePath, lastCur)
            }
            val flushProgress = ::gen_flushProgress_fn
            // Saves the position before leaving so the last few seconds since the previous
            // periodic save are kept.
            fun gen_goBack_fn() {
                flushProgress()
                navigateBack(null)
            }
            val goBack = ::gen_goBack_fn
            // Formats seconds as mm:ss, or hh:mm:ss from one hour up; negatives become 0 and
            // fractions are dropped. For 3725, hours are floor(3725/3600)=1, minutes
            // floor(125/60)=2 and secs 5, giving 01:02:05; 65 gives 01:05.
            fun gen_fmt_fn(number: Number): String {
                val value = Math.max(0, Math.floor(number))
                val hours = Math.floor(value / 3600)
                val minutes = Math.floor(value % 3600 / 60)
                val secs = value % 60
                var mm = minutes.toString(10)
                if (minutes < 10) {
                    mm = "0" + minutes.toString(10)
                }
                var ss = secs.toString(10)
                if (secs < 10) {
                    ss = "0" + secs.toString(10)
                }
                if (hours > 0) {
                    var hh = hours.toString(10)
                    if (hours < 10) {
                        hh = "0" + hours.toString(10)
                    }
                    return hh + ":" + mm + ":" + ss
                }
                return mm + ":" + ss
            }
            val fmt = ::gen_fmt_fn
            // Every new timer is preceded by this call, so an old hide or fade callback cannot
            // fire later and undo a newer state; the handles reset to 0 so a second call does
            // nothing.
            fun gen_clearTimers_fn() {
                if (!numberEquals(hideTimer, 0)) {
                    clearTimeout(hideTimer)
                    hideTimer = 0
                }
                if (!numberEquals(fadeTimer, 0)) {
                    clearTimeout(fadeTimer)
                    fadeTimer = 0
                }
            }
            val clearTimers = ::gen_clearTimers_fn
            // Adds the dim class first so the 180 ms opacity transition runs, then unmounts after
            // 200 ms, slightly after the transition ends.
            fun gen_hideCtrl_fn() {
                clearTimers()
                ctrlFade.value = false
                // Remove the controls once the fade-out transition has run
                fadeTimer = setTimeout(fun(){
                    ctrlShow.value = false
                }, 200)
            }
            val hideCtrl = ::gen_hideCtrl_fn
            // Mounts the controls still dimmed and removes dim 20 ms later, so the opacity change
            // animates instead of showing at once; it also arms the 4-second auto-hide.
            fun gen_showCtrl_fn() {
                clearTimers()
                ctrlShow.value = true
                fadeTimer = setTimeout(fun(){
                    ctrlFade.value = true
                }, 20)
                hideTimer = setTimeout(fun(){
                    hideCtrl()
                }, 4000)
            }
            val showCtrl = ::gen_showCtrl_fn
            // Every interaction restarts the 4-second auto-hide. If the controls are gone or
            // fading, they are shown again instead.
            fun gen_keepCtrl_fn() {
                if (!ctrlShow.value || !ctrlFade.value) {
                    showCtrl()
                    return
                }
                clearTimers()
                hideTimer = setTimeout(fun(){
                    hideCtrl()
                }, 4000)
            }
            val keepCtrl = ::gen_keepCtrl_fn
            // Bound to the full-size hit layer, so a tap anywhere on the picture shows or hides
            // the controls.
            fun gen_toggleCtrl_fn() {
                if (ctrlShow.value) {
                    hideCtrl()
                    return
                }
                showCtrl()
            }
            val toggleCtrl = ::gen_toggleCtrl_fn
            fun gen_onBackTap_fn() {
                goBack()
            }
            val onBackTap = ::gen_onBackTap_fn
            // Creates the context for the video with id player on first use and caches it; a null
            // result is not cached, so the next call tries again.
            fun gen_vc_fn(): VideoContext? {
                if (vctx != null) {
                    return vctx
                }
                vctx = createVideoContext("player", null)
                return vctx
            }
            val vc = ::gen_vc_fn
            // Flips playing before pause or play so the button label changes at once; the onPlay
            // and onPause events later set the same flag from the video's own state.
            fun gen_togglePlay_fn() {
                keepCtrl()
                val c = vc()
                if (c == null) {
                    return
                }
                if (playing.value) {
                    playing.value = false
                    c.pause()
                    return
                }
                playing.value = true
                c.play()
            }
            val togglePlay = ::gen_togglePlay_fn
            // Chooses by the window's shape, not by the landscape flag: wider than tall means the
            // screen is already landscape, so it calls lockPortrait. A tap at 1000 ms and one at
            // 1400 ms give dt 400, so the second is skipped and lastFullscreenTap stays 1000; a
            // tap at 1700 gives dt 700 and is accepted. keepCtrl runs first, so skipped taps still
            // extend the controls.
            fun gen_toggleFullscreen_fn() {
                keepCtrl()
                val now = Date.now()
                val dt = now - lastFullscreenTap
                // Ignore taps that follow the previous one within 600 ms
                if (lastFullscreenTap > 0 && dt < 600) {
                    console.log("[player] fsn SKIP dt=" + dt.toString(10))
                    return
                }
                lastFullscreenTap = now
                val info = getWindowInfo()
                val isLand = info.windowWidth > info.windowHeight
                console.log("[player] fsn TAP dt=" + dt.toString(10) + " w=" + info.windowWidth.toString(10) + " h=" + info.windowHeight.toString(10) + " isLand=" + (if (isLand) { "1" } else { "0" }))
                if (isLand) {
                    lockPortrait()
                    landscape.value = false
                    return
                }
                lockLandscape()
                landscape.value = true
            }
            val toggleFullscreen = ::gen_toggleFullscreen_fn
            // Fires while the thumb is dragged: it shows the dragged second and sets seeking so
            // time updates do not overwrite it.
            fun gen_onChanging_fn(event: UniSliderChangeEvent) {
                seeking = true
                keepCtrl()
                cur.value = Math.floor(event.detail.value)
            }
            val onChanging = ::gen_onChanging_fn
            // Fires on release: it clears seeking and seeks the video to the whole-second value
            // that the slider shows.
            fun gen_onSeek_fn(event: UniSliderChangeEvent) {
                seeking = false
                keepCtrl()
                val v = Math.floor(event.detail.value)
                cur.value = v
                val c = vc()
                if (c == null) {
                    return
                }
                c.seek(v)
            }
            val onSeek = ::gen_onSeek_fn
            // A duration of 0 or less leaves dur unchanged, so the slider keeps its fallback
            // maximum until the real length is known.
            fun gen_onTimeUpdate_fn(event: UniVideoTimeUpdateEvent) {
                val currentTime = event.detail.currentTime
                val d = event.detail.duration
                if (d > 0) {
                    dur.value = Math.floor(d)
                }
                if (!seeking) {
                    cur.value = Math.floor(currentTime)
                }
                if (filePath == "") {
                    return
                }
                // Updated before the 10-second check so flushProgress can write the exact latest
                // position even when the periodic save skipped it.
                lastCur = currentTime
                // Persist the position only after it moved at least 10 seconds
                if (Math.abs(currentTime - lastSaved) < 10) {
                    return
                }
                // With lastSaved at 30, reports of 35 and 39.9 are skipped and 40.2 is written and
                // becomes the new baseline; a backward seek to 5 also triggers a write, because
                // the difference is taken as an absolute value.
                lastSaved = currentTime
                saveProgress(filePath, currentTime)
            }
            val onTimeUpdate = ::gen_onTimeUpdate_fn
            fun gen_onPlay_fn(event: UniEvent) {
                playing.value = true
            }
            val onPlay = ::gen_onPlay_fn
            // Showing the controls on pause and on end lets the user resume; showCtrl still arms
            // the 4-second auto-hide.
            fun gen_onPause_fn(event: UniEvent) {
                playing.value = false
                showCtrl()
            }
            val onPause = ::gen_onPause_fn
            fun gen_onEnded_fn(event: UniEvent) {
                playing.value = false
                showCtrl()
            }
            val onEnded = ::gen_onEnded_fn
            // Runs on every appearance of the page, so the controls start out visible after
            // returning to it.
            onShow(fun(){
                console.log("[player] onShow")
                showCtrl()
            })
            // The back button's top becomes the status bar height plus 10 px, so a height of 24
            // gives 34px.
            onLoad(fun(options: OnLoadOptions){
                val statusBarHeight = getWindowInfo().statusBarHeight
                if (statusBarHeight > 0) {
                    topOffset.value = (statusBarHeight + 10).toString(10) + "px"
                }
                val args = takePlayerArgs()
                if (args == null) {
                    // Without arguments, src and filePath stay empty: the empty view shows and
                    // nothing is ever saved.
                    return
                }
                filePath = args.path
                src.value = toSrc(args.path)
                // Seeding lastSaved and lastCur with the resume point means a flush without new
                // playback writes nothing, and the first periodic save needs 10 seconds of
                // movement from that point.
                startTime.value = readProgress(args.path)
                lastSaved = startTime.value
                lastCur = startTime.value
                cur.value = startTime.value
            })
            onHide(fun(){
                console.log("[player] onHide")
                flushProgress()
            })
            // Timers are cleared so a pending hide or fade callback does not change refs after the
            // page has gone.
            onUnload(fun(){
                console.log("[player] onUnload")
                clearTimers()
                flushProgress()
            })
            // The stage with the video is built only when src is non-empty, so createVideoContext
            // can find the player id only in that case.
            return fun(): Any? {
                val _component_video = resolveComponent("video")
                val _component_slider = resolveComponent("slider")
                return _cE("view", _uM("class" to "page"), _uA(
                    if (unref(src) != "") {
                        // The stage layers the video, a full-size hit layer (zIndex 1), the
                        // control bar (3) and the back button (5). The video's own controls and
                        // progress gesture are turned off, so only this overlay drives playback,
                        // and each video event is routed to the handlers above.
                        _cE("view", _uM("key" to 0, "class" to "stage"), _uA(
                            _cV(_component_video, _uM("id" to "player", "class" to "video", "src" to unref(src), "controls" to false, "autoplay" to true, "initial-time" to unref(startTime), "enable-progress-gesture" to false, "object-fit" to "contain", "onTimeupdate" to onTimeUpdate, "onPlay" to onPlay, "onPause" to onPause, "onEnded" to onEnded), null, 8, _uA("src", "initial-time")),
                            _cE("view", _uM("class" to "hit", "onClick" to toggleCtrl)),
                            if (isTrue(unref(ctrlShow))) {
                                // The class list adds dim while ctrlFade is false, and the inline
                                // top from topOffset takes the place of the stylesheet's fixed 56.
                                _cE("view", _uM("key" to 0, "class" to _nC(_uA("back-btn", if (unref(ctrlFade)) { "" } else { "dim" })), "style" to _nS(_uM("top" to unref(topOffset))), "onClick" to onBackTap), _uA(
                                    _cE("text", _uM("class" to "back-btn-text"), "\u8fd4\u56de")
                                ), 6)
                            } else {
                                _cC("v-if", true)
                            },
                            if (isTrue(unref(ctrlShow))) {
                                // The slider's maximum falls back to 1 while dur is 0, so its
                                // range is never empty before the duration arrives; onChanging and
                                // onChange split dragging from seeking.
                                _cE("view", _uM("key" to 1, "class" to _nC(_uA("ctrl", if (unref(ctrlFade)) { "" } else { "dim" }))), _uA(
                                    _cE("view", _uM("class" to "ctrl-btn", "onClick" to togglePlay), _uA(
                                        _cE("text", _uM("class" to "ctrl-icon"), _tD(if (unref(playing)) { "\u6682\u505c" } else { "\u64ad\u653e" }), 1)
                                    )),
                                    _cE("text", _uM("class" to "ctrl-time"), _tD(fmt(unref(cur))), 1),
                                    _cV(_component_slider, _uM("class" to "ctrl-bar", "value" to unref(cur), "min" to 0, "max" to if (unref(dur) > 0) { unref(dur) } else { 1 }, "block-size" to 12, "active-color" to "#ffffff", "background-color" to "rgba(255,255,255,0.28)", "block-color" to "#ffffff", "onChanging" to onChanging, "onChange" to onSeek), null, 8, _uA("value", "max")),
                                    _cE("text", _uM("class" to "ctrl-time"), _tD(fmt(unref(dur))), 1),
                                    _cE("view", _uM("class" to "ctrl-btn", "onClick" to toggleFullscreen), _uA(
                                        _cE("text", _uM("class" to "ctrl-icon"), _tD(if (unref(landscape)) { "\u7ad6\u5c4f" } else { "\u5168\u5c4f" }), 1)
                                    ))
                                ), 2)
                            } else {
                                _cC("v-if", true)
                            }
                        ))
                    } else {
                        // Shown whenever src is empty, which covers both missing arguments and an
                        // empty path.
                        _cE("view", _uM("key" to 1, "class" to "empty"), _uA(
                            _cE("text", _uM("class" to "empty-text"), "\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u5c1a\u672a\u4e0b\u8f7d\u5b8c\u6210")
                        ))
                    }
                ))
            }
        }
        /**
         * Built once on first access from styles0.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // dim sets opacity to 0, and back-btn and ctrl carry a 180 ms transition on all
                // properties; this is the transition that the 20 ms and 200 ms timers in showCtrl
                // and hideCtrl are timed against.
                return _uM("page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "backgroundColor" to "#000000", "flexDirection" to "column")), "stage" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "position" to "relative", "backgroundColor" to "#000000", "flexDirection" to "column")), "video" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "width" to "750rpx", "backgroundColor" to "#000000")), "hit" to _pS(_uM("position" to "absolute", "left" to 0, "top" to 0, "right" to 0, "bottom" to 0, "zIndex" to 1)), "back-btn" to _pS(_uM("position" to "absolute", "right" to 12, "top" to 56, "zIndex" to 5, "width" to 64, "height" to 40, "alignItems" to "center", "justifyContent" to "center", "backgroundColor" to "rgba(0,0,0,0.55)", "borderTopLeftRadius" to 20, "borderTopRightRadius" to 20, "borderBottomRightRadius" to 20, "borderBottomLeftRadius" to 20, "opacity" to 1, "transitionProperty" to "all", "transitionDuration" to "180ms")), "back-btn-text" to _pS(_uM("color" to "#ffffff", "fontSize" to 13)), "ctrl" to _pS(_uM("position" to "absolute", "left" to 0, "right" to 0, "bottom" to 0, "zIndex" to 3, "height" to 48, "flexDirection" to "row", "alignItems" to "center", "paddingTop" to 0, "paddingRight" to 6, "paddingBottom" to 0, "paddingLeft" to 6, "backgroundColor" to "rgba(0,0,0,0.55)", "opacity" to 1, "transitionProperty" to "all", "transitionDuration" to "180ms")), "ctrl-btn" to _pS(_uM("width" to 48, "flexShrink" to 0, "height" to 32, "alignItems" to "center", "justifyContent" to "center")), "ctrl-icon" to _pS(_uM("color" to "#ffffff", "fontSize" to 12)), "ctrl-time" to _pS(_uM("width" to 42, "flexShrink" to 0, "color" to "#ffffff", "fontSize" to 11, "textAlign" to "center")), "ctrl-bar" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "marginTop" to 0, "marginRight" to 4, "marginBottom" to 0, "marginLeft" to 4)), "empty" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "alignItems" to "center", "justifyContent" to "center")), "empty-text" to _pS(_uM("color" to "#999999", "fontSize" to 14)), "dim" to _pS(_uM("opacity" to 0)), "@TRANSITION" to _uM("back-btn" to _uM("property" to "all", "duration" to "180ms"), "ctrl" to _uM("property" to "all", "duration" to "180ms")))
            }
        /**
         * The page declares no props, injections, emitted events or local child components.
         */
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any>> = _uM()
        var emits: Map<String, Any> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = UTSArray()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
