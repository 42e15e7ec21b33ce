/*
 * Home page of a uni-app x app: a full-screen web-view loads one site from a list, with a splash
 * screen, a failure page and an exit tip laid over it. setup reads the bundled site list and
 * starts the last-used or first site at once. It then asks the remote config for extra sites and a
 * preferred one, while the load, error and watchdog callbacks decide between switching to the next
 * untried host and showing the failure page. A script injected into each new document relays
 * navigation, link, download and call messages to onMessage, which answers calls from the download
 * plugin through evalJS. All state lives in holders created in setup and passed into the functions
 * below.
 */
@file:Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "UNUSED_VARIABLE")

package uni.UNIA890FD4

import io.dcloud.uniapp.extapi.createWebviewContext as uni_createWebviewContext
import io.dcloud.uniapp.extapi.exit as uni_exit
import io.dcloud.uniapp.extapi.getFileSystemManager as uni_getFileSystemManager
import io.dcloud.uniapp.extapi.getStorageSync as uni_getStorageSync
import io.dcloud.uniapp.extapi.navigateTo as uni_navigateTo
import io.dcloud.uniapp.extapi.onNetworkStatusChange as uni_onNetworkStatusChange
import io.dcloud.uniapp.extapi.request as uni_request
import io.dcloud.uniapp.extapi.setStorageSync as uni_setStorageSync
import io.dcloud.uniapp.extapi.showModal as uni_showModal
import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.framework.OnBackPressOptions
import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.onBackPress
import io.dcloud.uniapp.framework.onHide
import io.dcloud.uniapp.framework.onLoad
import io.dcloud.uniapp.framework.onShow
import io.dcloud.uniapp.framework.onUnload
import io.dcloud.uniapp.vue.*
import io.dcloud.uniapp.vue.shared.*
import io.dcloud.uts.*
import io.dcloud.uts.Map
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.reflect.KFunction
import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions
import uts.sdk.modules.DCloudUniWebView.UniWebViewDownloadEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadingEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEvent
import uts.sdk.modules.DCloudUniWebView.WebviewContext
import uts.sdk.modules.lanvodorHls.*

// 首页：启动图、站点加载与切换、网页桥接、返回与退出。

private fun <T> box(v: T): ObjectRef<T> {
    // Wraps a value in a mutable holder so the callbacks built in setup can share and reassign it.
    val r = ObjectRef<T>()
    r.element = v
    return r
}

// 网址的主机部分（含端口）：去掉协议，截到第一个 /、? 或 #。
private fun hostOf(url: String): String {
    val rest = url.substringAfter("://")
    return rest.split('/', '?', '#')[0]
}

open class GenPagesIndexIndex : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer)

    companion object {
        // 站点清单（随包设置里的，加上远程配置补充的）与远程配置指定的首选站点
        var sites: UTSArray<String> = utsArrayOf()
        var preferred = ""
        // 上次成功加载的站点，存在应用存储里
        const val LAST_BASE_KEY = "last_base"
        // 退出提示显示的时长（毫秒），也是两次返回退出的间隔
        val TIP_DURATION: Number = 2000
        // 回给网页的缓存上限（字节），网页据此决定是否提示清理
        val CACHE_LIMIT: Number = 200 * 1024 * 1024
        // 启动图来源，依次尝试，都失败就不显示图片
        val SPLASH_SOURCES: UTSArray<String> = utsArrayOf("/static/splash.png")

        // Reactive refs drive the render function, while BooleanRef and box holders keep flags and
        // timer ids that are not rendered. firstLoaded means a load event was accepted, started
        // that loading began, and booted that the bridge reported ready. pendingBase is the site
        // being loaded and curUrl is the page the web-view last reported.
        var setup: (__props: GenPagesIndexIndex) -> Any? = fun(__props): Any? {
            val __ins = getCurrentInstance()!!
            val _ctx = __ins.proxy as GenPagesIndexIndex
            val _cache = __ins.renderCache
            val src = ref("")
            val failed = ref(false)
            val failTitle = ref("")
            val failDesc = ref("")
            val splashShow = ref(true)
            val splashFade = ref(false)
            val splashSrc = ref(SPLASH_SOURCES[0])
            val skipLeft = ref<Number>(0)
            val spinDeg = ref<Number>(0)
            val backShow = ref(false)
            val exitTipShow = ref(false)
            val exitTipMsg = ref("")
            val firstLoaded = BooleanRef()
            val started = BooleanRef()
            val booted = BooleanRef()
            val bootFailed = BooleanRef()
            val configFailed = BooleanRef()
            val configInFlight = BooleanRef()
            val netBound = BooleanRef()
            val curUrl = box("")
            val pendingBase = box("")
            val triedHosts = box(utsArrayOf<String>())
            val ctx = box<WebviewContext?>(null)
            val navDepth = box<Number>(0)
            val switchAt = box<Number>(0)
            val splashStep = box<Number>(0)
            val splashTimer = box<Number>(0)
            val watchdogId = box<Number?>(null)
            val backTapTs = box<Number>(0)
            val backTimer = box<Number>(0)
            val reinjectTimer = box<Number?>(null)
            val evtTimer = box<Number?>(null)
            val skipTimer = box<Number?>(null)
            val spinTimer = box<Number?>(null)
            val exitTipTimer = box<Number?>(null)
            // 启动图至少显示的毫秒数，从 setup 运行时算起
            val splashMin: Number = 2000
            // Splash time is measured from setup, not from when the image appears.
            val splashAt = Date.now()
            val splashSkipSeconds: Number = 5
            // 页面显示时向网页推送任务列表的间隔（毫秒）
            val eventsInterval: Number = 3000
            // The __lvBridge check makes a second injection into the same document do nothing.
            // call queues its resolver per target and onReply resolves the oldest one, so replies
            // for one target must arrive in call order. Navigation is reported on pushState,
            // replaceState, popstate and hashchange with depth history.length-1. Clicks on http(s)
            // links to another host are cancelled and sent as 'open'. The script ends by posting
            // ready.
            val injectJs = "(function(){if(window.__lvBridge)return;" +
                "var post=function(m){if(window.uni&&uni.postMessage)uni.postMessage({data:m});};" +
                "var str=function(v){return v==null?'':(typeof v==='string'?v:JSON.stringify(v));};" +
                "var cbs={};" +
                "window.__lvBridge={" +
                "call:function(target,value,extra){return new Promise(function(ok){(cbs[target]=cbs[target]||[]).push(ok);post({type:'call',target:target,value:str(value),extra:str(extra)});});}," +
                "onReply:function(r){var q=cbs[r.target]||[];var f=q.shift();if(f)f(JSON.parse(r.reply));}," +
                "onEvent:function(name,data){window.dispatchEvent(new CustomEvent('lv'+name,{detail:data}));}," +
                "external:function(url){post({type:'external',url:url});}," +
                "download:function(a){post({type:'download',url:a.url||'',title:a.title||'',vodId:str(a.vodId),nid:str(a.nid),ep:a.ep||''});}};" +
                "var nav=function(){post({type:'nav',url:location.href,depth:history.length-1});};" +
                "['pushState','replaceState'].forEach(function(k){var o=history[k];history[k]=function(){var r=o.apply(this,arguments);nav();return r;};});" +
                "window.addEventListener('popstate',nav);window.addEventListener('hashchange',nav);" +
                "document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[href]'):null;if(!a)return;" +
                "var u=new URL(a.href,location.href);if(/^https?:/.test(u.protocol)&&u.host!==location.host){e.preventDefault();post({type:'open',url:u.href});}},true);" +
                "post({type:'ready'});nav();})();"
            val pageInst = __ins

            // Each callback is built from the holders above and from callbacks created before it,
            // so this order follows their dependencies; for example switchToBase needs markTried,
            // resetNav and startWatchdog.
            val stopSkip = StopSkipAction(skipTimer, spinTimer)
            val hideSplash = GenPagesIndexIndexCompanionSetup1HideSplash1(splashShow, stopSkip::invoke, splashFade) as KFunction<Unit>
            val startSkip = StartSkipAction(stopSkip::invoke, splashShow, skipLeft, splashSkipSeconds, spinDeg, skipTimer, spinTimer, hideSplash)
            val skipSplash = SkipSplashAction(skipLeft, hideSplash)
            val finishSplash = GenPagesIndexIndexCompanionSetup1FinishSplash1(splashShow, splashMin, splashAt, hideSplash, splashTimer) as KFunction<Unit>
            val onSplashError = GenPagesIndexIndexOnSplashError(splashStep, splashSrc)
            val clearWatchdog = GenPagesIndexIndexCompanionSetup1ClearWatchdog1(watchdogId) as KFunction<Unit>
            val showFail = ShowFailAction(clearWatchdog, hideSplash, failTitle, failDesc, failed)::invoke
            val startWatchdog = StartWatchdogAction(clearWatchdog, watchdogId, firstLoaded, started, booted, src, showFail)::invoke
            val resetNav = GenPagesIndexIndexResetNav(navDepth, backShow)::invoke
            val markTried = GenPagesIndexIndexCompanionSetup1MarkTried1(triedHosts) as KFunction<Unit>
            val switchToBase = SwitchToBaseAction(markTried, switchAt, failed, firstLoaded, started, booted, curUrl, resetNav, pendingBase, src, startWatchdog)::invoke
            val switchNextSite = SwitchNextSiteAction(markTried, pendingBase, triedHosts, switchToBase)::invoke
            val applyPreferred = GenPagesIndexIndexCompanionSetup1ApplyPreferred1(switchToBase)
            val afterConfig = GenPagesIndexIndexCompanionSetup1AfterConfig1(configInFlight, configFailed, bootFailed, switchNextSite, showFail, applyPreferred as KFunction<Unit>)
            val retry = GenPagesIndexIndexRetry(failed, firstLoaded, started, booted, triedHosts, pendingBase, bootFailed, configFailed, curUrl, resetNav, src, startWatchdog)
            val autoRetry = GenPagesIndexIndexCompanionSetup1AutoRetry1(failed, firstLoaded, started, booted, triedHosts, pendingBase, bootFailed, configFailed, curUrl, resetNav, src, startWatchdog) as KFunction<Unit>
            val bindNetwork = GenPagesIndexIndexCompanionSetup1BindNetwork1(netBound, failed, autoRetry)
            val newCtx = GenPagesIndexIndexCompanionSetup1NewCtx1(pageInst, ctx) as KFunction<Unit>
            val inject = GenPagesIndexIndexCompanionSetup1Inject1(ctx, injectJs) as KFunction<Unit>
            val stopReinject = StopReinjectAction(reinjectTimer)::invoke
            val scheduleReinject = GenPagesIndexIndexScheduleReinject(reinjectTimer, newCtx, inject)::invoke
            val askOpenUrl = GenPagesIndexIndexCompanionSetup1AskOpenUrl1(ctx) as KFunction<Unit>
            val onMessage = GenPagesIndexIndexOnMessage(booted, stopReinject, curUrl, navDepth, ctx, askOpenUrl, GenPagesIndexIndexOpenExternal::invoke)
            val onPageError = GenPagesIndexIndexOnPageError(firstLoaded, booted, pendingBase, configInFlight, bootFailed, configFailed, switchNextSite, showFail, afterConfig as KFunction<Unit>)
            val onPageLoad = GenPagesIndexIndexOnPageLoad(switchAt, pendingBase, firstLoaded, started, clearWatchdog, stopReinject, newCtx, inject, finishSplash)
            val onPageLoading = GenPagesIndexIndexOnPageLoading(started, booted, newCtx, inject, scheduleReinject)
            val onDownload = GenPagesIndexIndexCompanionSetup1OnDownload1(GenPagesIndexIndexCompanionSetup1FileNameOf1 as KFunction<String>)
            val startEventPush = StartEventPushAction(evtTimer, eventsInterval, GenPagesIndexIndexPushTasksEvent(ctx)::invoke)
            val stopEventPush = StopEventPushAction(evtTimer)
            val showExitTip = GenPagesIndexIndexShowExitTip(exitTipMsg, exitTipShow, exitTipTimer, TIP_DURATION)::invoke
            val atHome = GenPagesIndexIndexCompanionSetup1AtHome1(curUrl, GenPagesIndexIndexCompanionSetup1NormOf1 as KFunction<String>) as KFunction<Boolean>
            val webBack = WebBackAction(ctx, newCtx, showExitTip, backTapTs, curUrl, navDepth, atHome, backTimer)

            // 站点清单与远程配置地址来自随包设置
            val settings = JSON.parseObject(uni_getFileSystemManager().readFileSync("/static/settings.json", "utf-8") as String)
            sites = settings?.getArray<String>("sites") ?: utsArrayOf()
            preferred = ""
            // Loading starts before the remote config answers: with preferred empty, this picks
            // the stored last site or the first listed one.
            applyPreferred()
            // 远程配置只取一次：可补充站点、指定首选站点，结果交给 afterConfig
            configInFlight.element = true
            uni_request<Any>(RequestOptions(url = settings?.getString("configUrl") ?: "", success = fun(res) {
                val cfg = res.data
                // The config counts only with status 200 and a JSON object body; otherwise sites
                // and preferred stay as they are.
                val ok = numberEquals(res.statusCode, 200) && cfg is UTSJSONObject
                if (cfg is UTSJSONObject && ok) {
                    cfg.getArray<String>("sites")?.forEach(fun(s) {
                        // New sites are appended after the bundled ones, so the fallback order
                        // keeps bundled sites first.
                        if (sites.indexOf(s) < 0) {
                            sites.push(s)
                        }
                    })
                    // A config without preferred clears it, so applyPreferred falls back to the
                    // stored or first site.
                    preferred = cfg.getString("preferred") ?: ""
                }
                // afterConfig may reload, but switchToBase ignores a base equal to the one already
                // pending.
                afterConfig(ok)
            }, fail = fun(_) {
                afterConfig(false)
            }))

            onLoad(fun(_: OnLoadOptions) {
                // The skip countdown starts with the page; the network listener is registered only
                // once.
                startSkip()
                bindNetwork()
            })
            onShow(fun() {
                // Task pushes run only while the page is visible.
                startEventPush()
            })
            onHide(fun() {
                stopEventPush()
            })
            onUnload(fun() {
                stopEventPush()
            })
            // 返回键由页面自己处理：网页里后退，或提示再按一次退出
            onBackPress(fun(_: OnBackPressOptions): Boolean? {
                webBack()
                return true
            })

            return fun(): Any? {
                // The web-view id 'web' is the one gen_newCtx_fn looks up. Overlays stack by
                // zIndex: failure page 5, splash 10, exit tip 20.
                return _cE("view", _uM("class" to "page"), _uA(
                    _cE("web-view", _uM("id" to "web", "class" to "web", "src" to unref(src), "onMessage" to onMessage, "onLoad" to onPageLoad, "onLoading" to onPageLoading, "onError" to onPageError, "onDownload" to onDownload), null, 8, _uA("src")),
                    if (isTrue(unref(splashShow))) {
                        _cE("view", _uM("key" to 0, "class" to _nC(_uA("splash", if (unref(splashFade)) { "fade" } else { "" }))), _uA(
                            if (unref(splashSrc) != "") {
                                // On an image error onSplashError moves to the next source; an
                                // empty source drops the image but keeps the skip button.
                                _cE("image", _uM("key" to 0, "class" to "splash-img", "src" to unref(splashSrc), "mode" to "aspectFill", "onError" to onSplashError), null, 8, _uA("src"))
                            } else {
                                _cC("v-if", true)
                            },
                            _cE("view", _uM("class" to "skip", "onClick" to skipSplash), _uA(
                                _cE("view", _uM("class" to "spin", "style" to _nS(_uM("transform" to "rotate(" + unref(spinDeg).toString(10) + "deg)"))), null, 4),
                                _cE("text", _uM("class" to "skip-text"), _tD("跳过 " + unref(skipLeft).toString(10)), 1)
                            ))
                        ), 2)
                    } else {
                        _cC("v-if", true)
                    },
                    if (isTrue(unref(failed))) {
                        _cE("view", _uM("key" to 1, "class" to "fail"), _uA(
                            _cE("text", _uM("class" to "fail-title"), _tD(unref(failTitle)), 1),
                            _cE("text", _uM("class" to "fail-desc"), _tD(unref(failDesc)), 1),
                            _cE("view", _uM("class" to "fail-btn", "onClick" to retry), _uA(
                                _cE("text", _uM("class" to "fail-btn-text"), "重试")
                            ))
                        ))
                    } else {
                        _cC("v-if", true)
                    },
                    if (isTrue(unref(exitTipShow))) {
                        _cE("view", _uM("key" to 2, "class" to "exit-tip"), _uA(
                            _cE("text", _uM("class" to "exit-tip-text"), _tD(unref(exitTipMsg)), 1)
                        ))
                    } else {
                        _cC("v-if", true)
                    }
                ))
            }
        }

        fun gen_markTried_fn(triedHosts: ObjectRef<UTSArray<String>>, url: String) {
            val host = hostOf(url)
            // Hosts rather than full URLs are recorded, so two sites on one host count as one try.
            if (triedHosts.element.indexOf(host) < 0) {
                triedHosts.element.push(host)
            }
        }

        // 首选站点：远程配置指定的，否则上次成功的，否则清单第一个
        fun gen_applyPreferred_fn(switchToBase: KFunction<Boolean>) {
            var base = preferred
            // A stored value that is not a String is ignored.
            val last = uni_getStorageSync(LAST_BASE_KEY)
            if (base == "" && last is String) {
                base = last
            }
            // If nothing is found, base stays empty and switchToBase does nothing.
            if (base == "" && sites.length > 0) {
                base = sites[0]
            }
            (switchToBase as (String) -> Boolean)(base)
        }

        fun gen_afterConfig_fn(configInFlight: BooleanRef, configFailed: BooleanRef, bootFailed: BooleanRef, switchNextSite: KFunction<Boolean>, showFail: KFunction<Unit>, applyPreferred: KFunction<Unit>, success: Boolean) {
            // Called with the config result, and also by onPageError with !configFailed, which
            // leaves configFailed as it was.
            configInFlight.element = false
            configFailed.element = !success
            // 配置回来前站点已经失败：换下一个未试过的站点，都试过了就显示失败页
            if (bootFailed.element) {
                bootFailed.element = false
                if (!(switchNextSite as () -> Boolean)()) {
                    (showFail as (String, String) -> Unit)("无法打开站点", "所有站点都连不上，请检查网络后重试")
                }
                return
            }
            // With no boot failure and a config received, preferred is applied again because the
            // config may name another site; a failed config keeps the current site.
            if (success) {
                (applyPreferred as () -> Unit)()
            }
        }

        fun gen_onPageError_fn(firstLoaded: BooleanRef, booted: BooleanRef, pendingBase: ObjectRef<String>, configInFlight: BooleanRef, bootFailed: BooleanRef, configFailed: BooleanRef, switchNextSite: KFunction<Boolean>, showFail: KFunction<Unit>, afterConfig: KFunction<Unit>, e: UniWebViewErrorEvent) {
            // Once a load was accepted or the bridge is ready, errors no longer cause a site
            // switch.
            if (firstLoaded.element || booted.element) {
                return
            }
            // Errors whose URL host differs from the pending site's host are ignored, so a late
            // error from a site switched away from changes nothing.
            if (hostOf(e.detail.url) != hostOf(pendingBase.element)) {
                return
            }
            // Remembered so that afterConfig can fall back once the config request ends.
            bootFailed.element = true
            // 远程配置还在路上时等它回来，由 afterConfig 决定下一步
            if (configInFlight.element) {
                return
            }
            (afterConfig as (Boolean) -> Unit)(!configFailed.element)
        }

        fun gen_onPageLoading_fn(started: BooleanRef, booted: BooleanRef, newCtx: KFunction<Unit>, inject: KFunction<Unit>, scheduleReinject: KFunction<Unit>, e: UniWebViewLoadingEvent) {
            // With loading begun, the watchdog reports slowness rather than no connection.
            started.element = true
            // 新文档：桥要重新注入，直到网页报 ready
            booted.element = false
            (newCtx as () -> Unit)()
            (inject as () -> Unit)()
            (scheduleReinject as () -> Unit)()
        }

        fun gen_onPageLoad_fn(switchAt: ObjectRef<Number>, pendingBase: ObjectRef<String>, firstLoaded: BooleanRef, started: BooleanRef, clearWatchdog: KFunction<Unit>, stopReinject: KFunction<Unit>, newCtx: KFunction<Unit>, inject: KFunction<Unit>, finishSplash: KFunction<Unit>, e: UniWebViewLoadEvent) {
            // 刚切换站点后，上一个站点迟到的 load 不算数
            if (hostOf(e.detail.url) != hostOf(pendingBase.element) && Date.now() - switchAt.element < 3000) {
                return
            }
            // Setting firstLoaded makes the watchdog and later error events stand down.
            firstLoaded.element = true
            started.element = true
            (clearWatchdog as () -> Unit)()
            (stopReinject as () -> Unit)()
            (newCtx as () -> Unit)()
            (inject as () -> Unit)()
            // The base that loaded is stored for the next launch, where applyPreferred uses it
            // when the config names no site.
            uni_setStorageSync(LAST_BASE_KEY, pendingBase.element)
            (finishSplash as () -> Unit)()
        }

        fun gen_clearWatchdog_fn(watchdogId: ObjectRef<Number?>) {
            if (watchdogId.element != null) {
                clearTimeout(watchdogId.element)
                watchdogId.element = null
            }
        }

        fun gen_retry_fn(failed: Ref<Boolean>, firstLoaded: BooleanRef, started: BooleanRef, booted: BooleanRef, triedHosts: ObjectRef<UTSArray<String>>, pendingBase: ObjectRef<String>, bootFailed: BooleanRef, configFailed: BooleanRef, curUrl: ObjectRef<String>, resetNav: KFunction<Unit>, src: Ref<String>, startWatchdog: KFunction<Unit>) {
            // Unlike switchToBase, retry stays on pendingBase and empties triedHosts, so a later
            // failure can walk the whole list again.
            failed.value = false
            firstLoaded.element = false
            started.element = false
            booted.element = false
            bootFailed.element = false
            configFailed.element = false
            triedHosts.element = utsArrayOf()
            curUrl.element = pendingBase.element
            (resetNav as () -> Unit)()
            // 地址不变时 web-view 不会重新加载：先清空，下一拍再设回
            src.value = ""
            setTimeout(fun() {
                src.value = pendingBase.element
            }, 0)
            (startWatchdog as () -> Unit)()
        }

        fun gen_autoRetry_fn(failed: Ref<Boolean>, firstLoaded: BooleanRef, started: BooleanRef, booted: BooleanRef, triedHosts: ObjectRef<UTSArray<String>>, pendingBase: ObjectRef<String>, bootFailed: BooleanRef, configFailed: BooleanRef, curUrl: ObjectRef<String>, resetNav: KFunction<Unit>, src: Ref<String>, startWatchdog: KFunction<Unit>) {
            // Runs only while the failure page is up, so a network change during normal use does
            // nothing.
            if (!failed.value) {
                return
            }
            gen_retry_fn(failed, firstLoaded, started, booted, triedHosts, pendingBase, bootFailed, configFailed, curUrl, resetNav, src, startWatchdog)
        }

        // 只注册一次：网络恢复时，若页面处于失败状态就自动重试
        fun gen_bindNetwork_fn(netBound: BooleanRef, failed: Ref<Boolean>, autoRetry: KFunction<Unit>) {
            if (netBound.element) {
                return
            }
            netBound.element = true
            uni_onNetworkStatusChange(fun(res) {
                if (res.isConnected && failed.value) {
                    (autoRetry as () -> Unit)()
                }
            })
        }

        // 启动图显示满 splashMin 毫秒后才收起，不足时等一个定时器
        fun gen_finishSplash_fn(splashShow: Ref<Boolean>, splashMin: Number, splashAt: Number, hideSplash: KFunction<Unit>, splashTimer: ObjectRef<Number>) {
            if (!splashShow.value) {
                return
            }
            // Example: with splashMin 2000 and a load 1200 ms after setup, left is 800 and the
            // splash hides 800 ms later.
            val left = splashMin - (Date.now() - splashAt)
            if (left <= 0) {
                (hideSplash as () -> Unit)()
                return
            }
            // A previous timer is cleared so that repeated loads leave only one pending.
            clearTimeout(splashTimer.element)
            splashTimer.element = setTimeout(fun() {
                (hideSplash as () -> Unit)()
            }, left)
        }

        // 先淡出，再移除启动图
        fun gen_hideSplash_fn(splashShow: Ref<Boolean>, stopSkip: KFunction<Unit>, splashFade: Ref<Boolean>) {
            (stopSkip as () -> Unit)()
            // The skip timers are stopped before this check, so they end even if the splash is
            // already gone.
            if (!splashShow.value) {
                return
            }
            // The 300 ms delay matches the 300ms opacity transition of the splash style, so the
            // fade finishes before removal.
            splashFade.value = true
            setTimeout(fun() {
                splashShow.value = false
            }, 300)
        }

        fun gen_onSplashError_fn(splashStep: ObjectRef<Number>, splashSrc: Ref<String>) {
            // With the single listed source, the first error sets an empty source and the image is
            // dropped.
            splashStep.element = splashStep.element + 1
            splashSrc.value = if (splashStep.element < SPLASH_SOURCES.length) {
                SPLASH_SOURCES[splashStep.element]
            } else {
                ""
            }
        }

        fun gen_newCtx_fn(pageInst: ComponentInternalInstance, ctx: ObjectRef<WebviewContext?>) {
            // 'web' is the web-view id in the render function; each call replaces the stored
            // context.
            ctx.element = uni_createWebviewContext("web", pageInst.proxy)
        }

        fun gen_inject_fn(ctx: ObjectRef<WebviewContext?>, injectJs: String) {
            // Does nothing until a context exists.
            ctx.element?.evalJS(injectJs)
        }

        fun gen_scheduleReinject_fn(reinjectTimer: ObjectRef<Number?>, newCtx: KFunction<Unit>, inject: KFunction<Unit>) {
            // The old interval is cleared first so that only one reinjection loop runs; it repeats
            // every 500 ms until ready or load stops it.
            clearInterval(reinjectTimer.element)
            reinjectTimer.element = setInterval(fun() {
                (newCtx as () -> Unit)()
                (inject as () -> Unit)()
            }, 500)
        }

        fun gen_onMessage_fn(booted: BooleanRef, stopReinject: KFunction<Unit>, curUrl: ObjectRef<String>, navDepth: ObjectRef<Number>, ctx: ObjectRef<WebviewContext?>, askOpenUrl: KFunction<Unit>, openExternal: KFunction<Unit>, e: UniWebViewMessageEvent) {
            (e.detail.data as UTSArray<Any?>).forEach(fun(m) {
                if (NotUTSJSONObjectFilter(m)) {
                    return
                }
                val o = m as UTSJSONObject
                val url = o.getString("url") ?: ""
                when (o.getString("type")) {
                    "ready" -> {
                        // Ready means the bridge is in place, so reinjection stops, and the
                        // watchdog and page errors stand down.
                        booted.element = true
                        (stopReinject as () -> Unit)()
                    }
                    "nav" -> {
                        curUrl.element = url
                        // This depth drives webBack; a missing depth counts as 0.
                        navDepth.element = o.getNumber("depth") ?: 0
                    }
                    "open" -> (askOpenUrl as (String) -> Unit)(url)
                    "external" -> (openExternal as (String) -> Unit)(url)
                    "download" -> {
                        // Missing fields become empty strings.
                        setDownloadArgs(DownloadArgs(url, o.getString("title") ?: "", o.getString("vodId") ?: "", o.getString("nid") ?: "", o.getString("ep") ?: ""))
                        GenPagesIndexIndexOpenDownloads()
                    }
                    "call" -> {
                        val target = o.getString("target") ?: ""
                        val value = o.getString("value") ?: ""
                        val extra = o.getString("extra") ?: ""
                        // The page's onReply uses target to find the waiting call and parses reply
                        // as JSON, so bridgeReply must return JSON text.
                        val result = BridgeResult(target, value, extra, bridgeReply(target, value, extra))
                        ctx.element?.evalJS("window.__lvBridge&&__lvBridge.onReply(" + JSON.stringify(result) + ")")
                    }
                }
            })
        }

        // 内核任务快照，给网页用的形式；快照里没有的 estimated 记为 false，updated 为取快照的时间
        private fun webTasks(): UTSArray<WebTask> {
            return hlsTasks().map(fun(s): WebTask {
                // Example: 37 of 120 done gives floor(3700 / 120) = 30; a done task always shows
                // 100, and a zero total gives 0.
                val percent: Number = if (s.status == "done") { 100 } else if (s.total > 0) { Math.floor(s.done * 100 / s.total) } else { 0 }
                // Every task is stamped with the time of this snapshot.
                return WebTask(s.taskId, s.vodId, s.nid, s.title, s.epName, s.url, s.status, s.total, s.done, s.bytes, s.size, percent, s.path, s.error, false, Date.now())
            })
        }

        // 网页 call(target, value, extra) 的应答（JSON 文本），数据来自下载插件
        private fun bridgeReply(target: String, value: String, extra: String): String {
            // This default reply starts with ok true, and each target fills in only its own
            // fields; cache and clearCache return their own shapes instead.
            val r = Reply(true, "", utsArrayOf(), utsArrayOf(), false, "", 0, 0, 0)
            when (target) {
                "status" -> {
                    r.downloader = hlsIsReady()
                    r.version = hlsVersion()
                    r.free = hlsFreeSpace()
                }
                // value 是下载地址，extra 是 {title, vodId, nid, ep} 的 JSON
                "add" -> {
                    // Bad extra JSON becomes an empty object, so the task is added with an empty
                    // title and ids.
                    val a = JSON.parseObject(extra) ?: UTSJSONObject()
                    val res = hlsAddTask(HlsAddOptions(value, a.getString("vodId") ?: "", a.getString("nid") ?: "", a.getString("title") ?: "", a.getString("ep") ?: ""))
                    r.ok = res.ok
                    r.error = res.error
                }
                "tasks" -> r.tasks = webTasks()
                "files" -> r.files = hlsTasks().filter(fun(s): Boolean {
                    return s.status == "done"
                }).map(fun(s): WebFile {
                    val name = gen_fileNameOf_fn(s.path)
                    // taskId fills both id fields. The extension is the text after the last dot of
                    // the file name, or empty; a path ending in /ep1.mp4 gives name ep1.mp4 and
                    // extension mp4.
                    return WebFile(s.taskId, s.taskId, s.vodId, s.nid, s.title, hlsAbsPath(s.vodId, s.nid, name), s.size, name.substringAfterLast(".", ""))
                })
                "pause" -> hlsPause(value)
                "resume" -> hlsResume(value)
                // value 是任务 id 的 JSON 数组，含非字符串时整批拒绝
                "remove" -> {
                    val ids = JSON.parseArray(value)
                    // Any entry caught by NotStringFilter rejects the whole batch before anything
                    // is removed.
                    if (ids == null || ids.filter(NotStringFilter).length > 0) {
                        r.ok = false
                        r.error = "bad_ids"
                    } else {
                        r.removed = hlsRemoveMany(ids as UTSArray<String>)
                        // Example: 3 ids with 2 removed give failed 1.
                        r.failed = ids.length - r.removed
                    }
                }
                "cache" -> {
                    val st = hlsStorage()
                    return JSON.stringify(CacheReply(true, CACHE_LIMIT, hlsCacheSize(), st.videos, st.temp, st.total, st.tasks, st.done, hlsFreeSpace()))
                }
                "clearCache" -> {
                    val freed = hlsClearCache()
                    return JSON.stringify(ClearCacheReply(true, hlsCacheSize(), hlsStorage().temp, freed, CACHE_LIMIT))
                }
                else -> {
                    r.ok = false
                    r.error = "unknown target: " + target
                }
            }
            return JSON.stringify(r)
        }

        fun gen_onDownload_fn(fileNameOf: KFunction<String>, e: UniWebViewDownloadEvent) {
            // Downloads started by the web-view itself carry only a URL, so the file name serves
            // as the title and the ids stay empty.
            val url = e.detail.url
            setDownloadArgs(DownloadArgs(url, (fileNameOf as (String) -> String)(url), "", "", ""))
            GenPagesIndexIndexOpenDownloads()
        }

        // 地址最后一段，不带查询串
        fun gen_fileNameOf_fn(url: String): String {
            return url.split('?', '#')[0].substringAfterLast("/")
        }

        fun gen_askOpenUrl_fn(ctx: ObjectRef<WebviewContext?>, url: String) {
            // External links need confirmation before the app hands them off.
            uni_showModal(ShowModalOptions(title = "打开外部链接", content = url, confirmText = "打开", success = fun(res) {
                if (res.confirm) {
                    gen_openExternal_fn(url)
                }
            }))
        }

        fun gen_openExternal_fn(url: String) {
            // A toast tells the user when the plugin could not open the link.
            if (!hlsOpenExternal(url)) {
                uni_showToast(ShowToastOptions(title = "无法打开链接", icon = "none"))
            }
        }

        fun gen_openDownloads_fn() {
            uni_navigateTo(NavigateToOptions(url = "/pages/downloads/downloads"))
        }

        fun gen_pushTasksEvent_fn(ctx: ObjectRef<WebviewContext?>) {
            // onEvent turns this into an 'lvtasks' DOM event in the page.
            ctx.element?.evalJS("window.__lvBridge&&__lvBridge.onEvent('tasks'," + JSON.stringify(webTasks()) + ")")
        }

        // 去掉协议、查询串、锚点和末尾的 /
        fun gen_normOf_fn(u: String): String {
            return u.substringAfter("://").split('?', '#')[0].trimEnd('/')
        }

        fun gen_atHome_fn(curUrl: ObjectRef<String>, normOf: KFunction<String>): Boolean {
            val norm = normOf as (String) -> String
            val cur = norm(curUrl.element)
            // True when the current page equals any listed site, whatever its protocol, query or
            // trailing slash.
            return sites.filter(fun(s): Boolean {
                return norm(s) == cur
            }).length > 0
        }

        fun gen_resetNav_fn(navDepth: ObjectRef<Number>, backShow: Ref<Boolean>) {
            // Called on every site switch and retry; the next nav message sets the real depth.
            navDepth.element = 0
            backShow.value = false
        }

        fun gen_showExitTip_fn(exitTipMsg: Ref<String>, exitTipShow: Ref<Boolean>, exitTipTimer: ObjectRef<Number?>, TIP_DURATION: Number, text: String) {
            exitTipMsg.value = text
            exitTipShow.value = true
            // An earlier tip's timer is cleared so that the new text stays for the full duration.
            clearTimeout(exitTipTimer.element)
            exitTipTimer.element = setTimeout(fun() {
                exitTipShow.value = false
                exitTipTimer.element = null
            }, TIP_DURATION)
        }

        // The style rules are built once, on first use.
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM(
                    "page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "position" to "relative", "backgroundColor" to "#ffffff")),
                    "web" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%")),
                    "splash" to _pS(_uM("position" to "absolute", "left" to 0, "top" to 0, "right" to 0, "bottom" to 0, "zIndex" to 10, "backgroundColor" to "#ffffff", "alignItems" to "center", "justifyContent" to "center", "opacity" to 1, "transitionProperty" to "opacity", "transitionDuration" to "300ms")),
                    "fade" to _pS(_uM("opacity" to 0)),
                    "splash-img" to _pS(_uM("width" to "750rpx", "flexGrow" to 1)),
                    "skip" to _pS(_uM("position" to "absolute", "right" to 16, "top" to 48, "flexDirection" to "row", "alignItems" to "center", "paddingTop" to 6, "paddingRight" to 12, "paddingBottom" to 6, "paddingLeft" to 12, "borderTopLeftRadius" to 16, "borderTopRightRadius" to 16, "borderBottomRightRadius" to 16, "borderBottomLeftRadius" to 16, "backgroundColor" to "rgba(0,0,0,0.45)")),
                    "spin" to _pS(_uM("width" to 14, "height" to 14, "marginRight" to 6, "borderTopWidth" to 2, "borderRightWidth" to 2, "borderBottomWidth" to 2, "borderLeftWidth" to 2, "borderTopColor" to "#ffffff", "borderRightColor" to "rgba(255,255,255,0.3)", "borderBottomColor" to "rgba(255,255,255,0.3)", "borderLeftColor" to "rgba(255,255,255,0.3)", "borderTopLeftRadius" to 7, "borderTopRightRadius" to 7, "borderBottomRightRadius" to 7, "borderBottomLeftRadius" to 7)),
                    "skip-text" to _pS(_uM("color" to "#ffffff", "fontSize" to 12)),
                    "fail" to _pS(_uM("position" to "absolute", "left" to 0, "top" to 0, "right" to 0, "bottom" to 0, "zIndex" to 5, "backgroundColor" to "#f7f8fa", "alignItems" to "center", "justifyContent" to "center", "paddingTop" to 0, "paddingRight" to 32, "paddingBottom" to 0, "paddingLeft" to 32)),
                    "fail-title" to _pS(_uM("fontSize" to 16, "color" to "#333333", "fontWeight" to "bold")),
                    "fail-desc" to _pS(_uM("marginTop" to 8, "fontSize" to 13, "color" to "#999999", "textAlign" to "center", "lineHeight" to "20px")),
                    "fail-btn" to _pS(_uM("marginTop" to 20, "paddingTop" to 8, "paddingRight" to 28, "paddingBottom" to 8, "paddingLeft" to 28, "borderTopLeftRadius" to 18, "borderTopRightRadius" to 18, "borderBottomRightRadius" to 18, "borderBottomLeftRadius" to 18, "backgroundColor" to "#fb7299")),
                    "fail-btn-text" to _pS(_uM("fontSize" to 14, "color" to "#ffffff")),
                    "exit-tip" to _pS(_uM("position" to "absolute", "left" to 0, "right" to 0, "bottom" to 80, "zIndex" to 20, "alignItems" to "center")),
                    "exit-tip-text" to _pS(_uM("paddingTop" to 8, "paddingRight" to 16, "paddingBottom" to 8, "paddingLeft" to 16, "borderTopLeftRadius" to 16, "borderTopRightRadius" to 16, "borderBottomRightRadius" to 16, "borderBottomLeftRadius" to 16, "backgroundColor" to "rgba(0,0,0,0.7)", "color" to "#ffffff", "fontSize" to 13)),
                    "@TRANSITION" to _uM("splash" to _uM("property" to "opacity", "duration" to "300ms"))
                )
            }
        var inheritAttrs = true
        // Component option for the framework; this map is not the bridge injection.
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = utsArrayOf()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}

/**
 * Clears the watchdog so it cannot replace this message, and hides the splash, which sits above
 * the failure page.
 */
fun genShowFailFn(clearWatchdog: KFunction<Unit>, hideSplash: KFunction<Unit>, failTitle: Ref<String>, failDesc: Ref<String>, failed: Ref<Boolean>, title: String, desc: String) {
    (clearWatchdog as () -> Unit)()
    (hideSplash as () -> Unit)()
    failTitle.value = title
    failDesc.value = desc
    failed.value = true
}

fun genSkipSplashFn(skipLeft: Ref<Number>, hideSplash: KFunction<Unit>) {
    // Zeroing skipLeft makes the button read 0 during the fade.
    skipLeft.value = 0
    (hideSplash as () -> Unit)()
}

// 跳过按钮每秒倒数一次，转圈另有更快的定时器；倒数到 0 收起启动图
fun genStartSkipFn(stopSkip: KFunction<Unit>, splashShow: Ref<Boolean>, skipLeft: Ref<Number>, splashSkipSeconds: Number, spinDeg: Ref<Number>, skipTimer: ObjectRef<Number?>, spinTimer: ObjectRef<Number?>, hideSplash: KFunction<Unit>) {
    (stopSkip as () -> Unit)()
    // stopSkip ran first, so a second call restarts the countdown instead of adding timers.
    if (!splashShow.value) {
        return
    }
    skipLeft.value = splashSkipSeconds
    skipTimer.element = setInterval(fun() {
        skipLeft.value = skipLeft.value - 1
        // hideSplash calls stopSkip, which ends both intervals.
        if (skipLeft.value <= 0) {
            (hideSplash as () -> Unit)()
        }
    }, 1000)
    spinTimer.element = setInterval(fun() {
        // At 30 degrees every 100 ms, the spinner makes one turn every 1.2 s.
        spinDeg.value = (spinDeg.value + 30) % 360
    }, 100)
}

fun genStopSkipFn(skipTimer: ObjectRef<Number?>, spinTimer: ObjectRef<Number?>) {
    clearInterval(skipTimer.element)
    // Ids are reset to null so that a later clear or restart starts from no running timer.
    skipTimer.element = null
    clearInterval(spinTimer.element)
    spinTimer.element = null
}

// 看门狗：站点在时限内没有加载完成就显示失败页；没开始加载是连不上，开始了是太慢
fun genStartWatchdogFn(clearWatchdog: KFunction<Unit>, watchdogId: ObjectRef<Number?>, firstLoaded: BooleanRef, started: BooleanRef, booted: BooleanRef, src: Ref<String>, showFail: KFunction<Unit>) {
    (clearWatchdog as () -> Unit)()
    // After 15 s the message uses src as it is at that moment.
    watchdogId.element = setTimeout(fun() {
        watchdogId.element = null
        if (firstLoaded.element || booted.element) {
            return
        }
        if (started.element) {
            (showFail as (String, String) -> Unit)("站点响应太慢", "打开 " + src.value + " 超时，请稍后重试")
        } else {
            (showFail as (String, String) -> Unit)("无法连接站点", "连不上 " + src.value + "，请检查网络后重试")
        }
    }, 15000)
}

fun genStopReinjectFn(reinjectTimer: ObjectRef<Number?>) {
    clearInterval(reinjectTimer.element)
    reinjectTimer.element = null
}

fun genStartEventPushFn(evtTimer: ObjectRef<Number?>, eventsInterval: Number, pushTasksEvent: KFunction<Unit>) {
    // Clearing first keeps repeated onShow calls from stacking intervals; the first push comes one
    // interval after the page shows.
    clearInterval(evtTimer.element)
    evtTimer.element = setInterval(fun() {
        (pushTasksEvent as () -> Unit)()
    }, eventsInterval)
}

fun genStopEventPushFn(evtTimer: ObjectRef<Number?>) {
    clearInterval(evtTimer.element)
    evtTimer.element = null
}

// 标记当前站点已试过，换到第一个主机还没试过的站点；没有了返回 false
fun genSwitchNextSiteFn(markTried: KFunction<Unit>, pendingBase: ObjectRef<String>, triedHosts: ObjectRef<UTSArray<String>>, switchToBase: KFunction<Boolean>): Boolean {
    (markTried as (String) -> Unit)(pendingBase.element)
    // Sites are tried in list order, bundled ones first; the current host was just marked, so it
    // is skipped.
    for (s in GenPagesIndexIndex.sites) {
        if (triedHosts.element.indexOf(hostOf(s)) < 0) {
            // Returns switchToBase's result, which is true when a new load began.
            return (switchToBase as (String) -> Boolean)(s)
        }
    }
    return false
}

fun genSwitchToBaseFn(markTried: KFunction<Unit>, switchAt: ObjectRef<Number>, failed: Ref<Boolean>, firstLoaded: BooleanRef, started: BooleanRef, booted: BooleanRef, curUrl: ObjectRef<String>, resetNav: KFunction<Unit>, pendingBase: ObjectRef<String>, src: Ref<String>, startWatchdog: KFunction<Unit>, base: String): Boolean {
    // An empty base, or the base already pending, does not reload, and callers see false.
    if (base == "" || base == pendingBase.element) {
        return false
    }
    (markTried as (String) -> Unit)(base)
    // switchAt lets onPageLoad ignore loads from other hosts for the next 3 s.
    switchAt.element = Date.now()
    failed.value = false
    firstLoaded.element = false
    started.element = false
    booted.element = false
    curUrl.element = base
    pendingBase.element = base
    (resetNav as () -> Unit)()
    // Setting src makes the web-view load the new site, and the watchdog then gives it 15 s.
    src.value = base
    (startWatchdog as () -> Unit)()
    return true
}

// 返回键：网页有历史且不在首页就后退一页；否则提示，提示期间再按一次退出应用
fun genWebBackFn(ctx: ObjectRef<WebviewContext?>, newCtx: KFunction<Unit>, showExitTip: KFunction<Unit>, backTapTs: ObjectRef<Number>, curUrl: ObjectRef<String>, navDepth: ObjectRef<Number>, atHome: KFunction<Boolean>, backTimer: ObjectRef<Number>) {
    // Going back inside the site comes first, as long as the page reports history and is not one
    // of the listed sites.
    if (navDepth.element > 0 && !(atHome as () -> Boolean)()) {
        if (ctx.element == null) {
            (newCtx as () -> Unit)()
        }
        ctx.element?.back()
        // The depth is lowered here; the nav message that follows the back sets it again.
        navDepth.element = navDepth.element - 1
        return
    }
    val now = Date.now()
    // Example: a second press 1500 ms after the first exits the app; after 2500 ms the timer below
    // has reset backTapTs, so a new tip shows.
    if (backTapTs.element > 0 && now - backTapTs.element < GenPagesIndexIndex.TIP_DURATION) {
        clearTimeout(backTimer.element)
        backTapTs.element = 0
        uni_exit(null)
        return
    }
    backTapTs.element = now
    (showExitTip as (String) -> Unit)("再按一次退出")
    clearTimeout(backTimer.element)
    backTimer.element = setTimeout(fun() {
        backTapTs.element = 0
    }, GenPagesIndexIndex.TIP_DURATION)
}
