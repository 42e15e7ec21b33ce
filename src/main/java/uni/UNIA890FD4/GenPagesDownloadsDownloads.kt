/*
 * Runs the downloads page: a reactive task list that is loaded from and saved to storage, with
 * each task downloaded through a native HLS core or, when that core is not ready, through
 * downloadFile one task at a time. Each time the page is shown, onShow probes the core (at most
 * three times per page instance), reloads the list, starts a one-second poll, refreshes storage
 * usage and picks up a download handed over by another page. onHide and onUnload stop the poll and
 * write the list. The poll merges core snapshots into the list. After a direct download finishes
 * while the page is alive, the poll starts the next pending or paused task. Progress-driven writes
 * share one lastSync timestamp, which throttles them to about one every two seconds.
 */
package uni.UNIA890FD4

import io.dcloud.uniapp.extapi.downloadFile as uni_downloadFile
import io.dcloud.uniapp.extapi.getFileSystemManager as uni_getFileSystemManager
import io.dcloud.uniapp.extapi.navigateTo as uni_navigateTo
import io.dcloud.uniapp.extapi.showModal as uni_showModal
import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.vue.*
import io.dcloud.uniapp.vue.shared.*
import io.dcloud.uniapp.framework.*
import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console
import io.dcloud.uts.setInterval
import io.dcloud.uts.clearInterval
import uts.sdk.modules.lanvodorHls.*
import uts.sdk.modules.DCloudUniFileSystemManager.UnLinkOptions
import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniNetwork.DownloadFileOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

/**
 * Page subclass whose behaviour is built in the companion setup closure; the constructor only
 * forwards the instance and renderer to Page.
 */
open class GenPagesDownloadsDownloads : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer)

    companion object {
        // Runs once per page instance; the locals below are state shared by every nested function
        // and by the returned render function, so they survive re-renders but not a new page
        // instance.
        var setup: (__props: GenPagesDownloadsDownloads) -> Any? = fun(__props): Any? {
            // The !! assumes setup runs during component creation, when a current instance exists.
            val __ins = getCurrentInstance()!!
            val _ctx = __ins.proxy as GenPagesDownloadsDownloads
            val _cache = __ins.renderCache
            
            // Reactive task list read by the render function; nested functions mutate its items in
            // place, and refresh replaces the whole array.
            val tasks = ref<UTSArray<DlTask>>(utsArrayOf<DlTask>());
            // 后台能力提示，只取一次
            val capsHint = capsBackgroundHint();
            // 页面是否仍在（卸载后为假）；为假时直链下载完成后不再接着启动下一个任务
            var visible = true;
            
            // 上次把任务进度落盘的时间（毫秒），用于给落盘频次节流
            var lastSync: Number = 0;
            
            // ---- HLS 下载内核（原生）----
            // 内核是否可用；不可用时降级为直链下载
            var hlsReady = false;
            // 探测内核是否就绪的次数：每次页面显示时重试，最多 3 次
            var hlsPrepTry: Number = 0;
            // 内核可用后是否已处理过启动时的自动续跑（只做一次）
            var hlsAutoResumed = false;
            // 每秒一次的同步轮询定时器，0 表示未启动
            var pollTimer: Number = 0;
            
            // 存储信息文案（【成品 xx MB　临时 xx MB】，内核不可用时隐藏）
            val storageText = ref<String>("");
            // 直链下载完成后置为真，由轮询接着启动下一个任务
            var pendingSync = false;
            // 把字节数格式化成【12.3MB】或【1.20GB】
            fun mbStr(n: Number): String {
                // Zero or negative byte counts short-circuit to "0MB".
                if (n <= 0) {
                    return "0MB"
                }
                // Divides by 1048576 to get megabytes; for example 5242880 bytes gives 5 and the
                // result "5.0MB".
                val mb = n / (1024 * 1024);
                // At 1024 MB and above the value switches to gigabytes with two decimals:
                // 1610612736 bytes is 1536 MB, shown as "1.50GB".
                if (mb >= 1024) {
                    return ((mb / 1024).toFixed(2)) + "GB"
                }
                return (mb.toFixed(1)) + "MB"
            };
            
            // 刷新一次存储用量文案（HLS 不可用时清空，界面自动隐藏这一行）
            fun refreshStorage() {
                // Storage figures come only from the HLS core, so without it the text is cleared,
                // and the render then hides the storage row together with its clear button.
                if (!hlsReady) {
                    storageText.value = ""
                    return
                }
                try {
                    // Any exception from the core query is caught and also clears the text, so the
                    // page keeps working without the row.
                    val st = hlsStorage();
                    storageText.value = "成品 " + mbStr(st.videos) + "　临时 " + mbStr(st.temp)
                } catch (e: Throwable) {
                    storageText.value = ""
                }
            };
            
            // 二次确认后清理临时文件。
            fun askClearTemp() {
                // The clear runs only inside the success callback and only on confirm; cancelling
                // leaves files and the storage text untouched.
                uni_showModal(ShowModalOptions(title = "清理临时文件", content = "只删分片和合并中间文件，已完成的视频不受影响；正在下载的任务会被中断。", confirmText = "清理", success = fun(res) {
                    if (res.confirm) {
                        try {
                            // The boolean picks the toast: true for a full clear, false for a
                            // partial failure; an exception gets its own failure toast.
                            val ok = hlsClearTemp();
                            uni_showToast(ShowToastOptions(title = if (ok) {
                                "已清理"
                            } else {
                                "部分文件清理失败"
                            }, icon = "none"))
                        } catch (e: Throwable) {
                            uni_showToast(ShowToastOptions(title = "清理失败", icon = "none"))
                        }
                        // Runs after success, partial failure or exception alike, so the shown
                        // usage follows whatever was actually removed.
                        refreshStorage();
                    }
                }))
            };
            
            // Integer percentage from 0 to 100 derived from done and total bytes; an unknown or
            // zero total yields 0 instead of dividing by zero.
            fun percentOf(task: DlTask): Number {
                if (task.total <= 0) {
                    return 0
                }
                // Floors the ratio: done 3 MB of a total of 8 MB gives 37.5, shown as 37.
                var p = io.dcloud.uts.Math.floor(task.done * 100 / task.total);
                // The clamp covers done above total or below zero, so the bar width stays within
                // 0% to 100%.
                if (p < 0) {
                    p = 0
                }
                if (p > 100) {
                    p = 100
                }
                return p
            };
            
            fun widthOf(task: DlTask): String {
                // Produces the CSS width for the progress bar; for example 37 becomes "37%".
                return percentOf(task).toString(10) + "%"
            };
            
            // Maps a status string to the subtitle; any unmatched status, "pending" included,
            // falls through to the waiting text.
            fun statusOf(task: DlTask): String {
                if (task.status == "downloading") {
                    // Total is shown in megabytes with one decimal; before the size is known
                    // (total 0) it shows "0".
                    val totalMb = if (task.total > 0) {
                        (task.total / (1024 * 1024)).toFixed(1)
                    } else {
                        "0"
                    };
                    return "下载中 " + percentOf(task).toString(10) + "%（共 " + totalMb + "MB）"
                }
                if (task.status == "merging") {
                    return "正在合并转封装…"
                }
                if (task.status == "done") {
                    // A done task can still carry a message taken from the core snapshot; it is
                    // shown in parentheses instead of the offline-playable note.
                    if (task.error != "") {
                        return "已完成（" + task.error + "）"
                    }
                    return "已完成，可离线播放"
                }
                if (task.status == "paused") {
                    return "已暂停"
                }
                if (task.status == "error") {
                    return "下载失败：" + task.error
                }
                return "等待下载"
            };
            
            // 把整个任务清单覆盖写入存储。
            fun persist() {
                // Writes the whole array each time, so callers need not track which item changed;
                // a throttled caller relies on a later full write to catch up.
                saveTasks(tasks.value);
            };
            
            // 页面隐藏或卸载时停止轮询。
            fun stopPoll() {
                // Zero is the "no timer" marker, so calling this twice, or before startPoll, does
                // nothing extra.
                if (pollTimer != 0) {
                    clearInterval(pollTimer);
                    // The reset lets startPoll's guard create a new interval on the next show.
                    pollTimer = 0;
                }
            };
            
            // 把内核里的任务快照合并进清单。清单无变化时不落盘；有任务刚完成时刷新存储用量。
            fun syncHlsInner() {
                // Snapshots come from the native core, keyed by taskId; an empty snapshot list
                // leaves the local list untouched even when it has entries.
                val tks = hlsTasks();
                if (tks.length == 0) {
                    return
                }
                // changed decides whether to write, and finished decides whether storage usage
                // must be recomputed.
                var changed = false;
                var finished = false;
                tks.forEach(fun(snap) {
                    var idx = indexOfTask(tasks.value, snap.taskId);
                    // A task the core knows but the list lacks is appended, so core-side tasks
                    // become visible on this page.
                    if (idx < 0) {
                        val t = emptyTask(snap.taskId, snap.url, snap.title, snap.vodId, snap.nid, snap.epName);
                        tasks.value.push(t)
                        idx = tasks.value.length - 1;
                        changed = true;
                    }
                    val task = tasks.value[idx];
                    // Normalises the core's status to the five known values; any other value is
                    // treated as "pending".
                    val s = when {
                        snap.status == "downloading" -> "downloading";
                        snap.status == "merging" -> "merging";
                        snap.status == "paused" -> "paused";
                        snap.status == "done" -> "done";
                        snap.status == "error" -> "error";
                        else -> "pending"
                    };
                    if (task.status != s) {
                        // Only a transition into "done" counts as finished, so a task already done
                        // in the list does not trigger another storage refresh.
                        if (s == "done") {
                            finished = true;
                        }
                        task.status = s;
                        changed = true;
                    }
                    // Zero bytes or size in a snapshot are ignored, so a fresh snapshot does not
                    // wipe progress the list already holds.
                    if (snap.bytes > 0 && task.done != snap.bytes) {
                        task.done = snap.bytes;
                        changed = true;
                    }
                    if (snap.size > 0 && task.total != snap.size) {
                        task.total = snap.size;
                        changed = true;
                    }
                    // The path is taken only when the core reports done with a non-empty path, and
                    // play refuses tasks whose path is empty.
                    if (s == "done" && snap.absPath != "" && task.path != snap.absPath) {
                        task.path = snap.absPath;
                        changed = true;
                    }
                    if (s == "error" && snap.error != "" && task.error != snap.error) {
                        task.error = snap.error;
                        changed = true;
                    }
                    // Done tasks also keep the core's message, which statusOf shows beside the
                    // completed label.
                    if (s == "done" && snap.error != "" && task.error != snap.error) {
                        task.error = snap.error;
                        changed = true;
                    }
                });
                // Throttles with the lastSync value that direct-download progress also uses; a
                // change within 2000 ms of the last write stays in memory until a later sync,
                // pause, finish, removal or hide writes the list.
                val nowSync = Date.now();
                // 落盘节流到约每2秒一次
                if (changed && (nowSync - lastSync) > 2000) {
                    lastSync = nowSync;
                    persist();
                }
                // Recomputing usage only on a new completion keeps the per-second poll from
                // querying storage on every tick.
                if (finished) {
                    refreshStorage();
                }
            };
            // Guarded wrapper used by the poll and by refresh: it does nothing while the core is
            // not ready, and it logs any exception so the interval keeps running.
            fun syncHls() {
                if (!hlsReady) {
                    return
                }
                try {
                    syncHlsInner()
                } catch (e: Throwable) {
                    console.error("[dl] syncHls failed: " + e);
                }
            };
            
            // 把最新的任务清单读进来，并照着内核同步一次。
            fun refresh() {
                // Replaces the in-memory list with the stored copy, so unsaved in-memory changes
                // are dropped, and then layers core state on top.
                tasks.value = loadTasks();
                syncHls();
                // 仍在进行的直链下载标回"下载中"
                val act = activeTaskId();
                // An empty id means no direct download is registered.
                if (act != "") {
                    val idx = indexOfTask(tasks.value, act);
                    if (idx >= 0) {
                        // Restores the downloading state for a direct download that kept running
                        // while the page was away, whatever the stored copy says.
                        tasks.value[idx].status = "downloading";
                    }
                }
            };
            
            // Failure path for a direct download: it marks the task, clears the active
            // registration and writes immediately without throttling.
            fun finishFail(id: String, msg: String) {
                val i = indexOfTask(tasks.value, id);
                if (i >= 0) {
                    tasks.value[i].status = "error";
                    tasks.value[i].error = msg;
                }
                // The empty id mirrors the registration made in startDirect, whose busy check
                // treats an empty activeTaskId() as free.
                setActive("", null);
                persist();
            };
            
            // Success path: it records the file path, clears any old error and forces the bar to
            // 100%.
            fun finishOk(id: String, path: String) {
                val i = indexOfTask(tasks.value, id);
                if (i >= 0) {
                    tasks.value[i].status = "done";
                    tasks.value[i].path = path;
                    tasks.value[i].error = "";
                    // When the server never reported a size, the bytes written become the total;
                    // for example total 0 and done 4 MB give a total of 4 MB.
                    if (tasks.value[i].total <= 0) {
                        tasks.value[i].total = tasks.value[i].done
                    }
                    // Setting done equal to total makes percentOf return 100 for the finished
                    // task.
                    tasks.value[i].done = tasks.value[i].total;
                }
                setActive("", null);
                persist();
                // 页面还在时让轮询接着启动下一个任务
                if (visible) {
                    // Sets a flag only; the poll reads it on its next tick and calls startNext, so
                    // while the page is hidden the flag waits for the poll to restart on the next
                    // show.
                    pendingSync = true;
                }
            };
            
            // 用 downloadFile 直接下载到 downloadPathOf 给出的路径，并登记为当前任务。
            fun startDirect(id: String) {
                // 同一时间只跑一个直链下载，忙的时候提示
                if (activeTaskId() != "") {
                    uni_showToast(ShowToastOptions(title = "已有任务在下载，等它结束再开始下一个", icon = "none"))
                    return
                }
                // An unknown id returns silently.
                val i = indexOfTask(tasks.value, id);
                if (i < 0) {
                    return
                }
                val t = tasks.value[i];
                if (t.url == "") {
                    uni_showToast(ShowToastOptions(title = "缺少下载地址", icon = "none"))
                    return
                }
                // Progress is reset to zero first, so a paused direct download starts again from
                // the beginning instead of resuming.
                t.status = "downloading";
                t.error = "";
                t.done = 0;
                t.total = 0;
                // Written before the request, so the stored list shows downloading even if the
                // page goes away mid-transfer.
                persist();
                
                // The target path depends only on the task id, so a retry of the same task writes
                // to the same location.
                val path = downloadPathOf(t.id);
                val task = uni_downloadFile(DownloadFileOptions(url = t.url, filePath = path, success = fun(res) {
                    // Each callback compares the registered active id with its own; once that
                    // registration no longer matches, the result of this request is ignored.
                    if (activeTaskId() != id) {
                        return // 这个下载已经被暂停或换成了别的任务，不再理会
                    }
                    
                    // Any status other than 200 counts as a failure, with the code as the message;
                    // for example a 404 becomes "HTTP 404".
                    if (res.statusCode.toDouble() != 200.0) {
                        finishFail(id, "HTTP " + res.statusCode.toString(10))
                        return
                    }
                    
                    finishOk(id, path)
                }, fail = fun(err) {
                    if (activeTaskId() != id) {
                        return
                    }
                    
                    finishFail(id, err.errMsg)
                }));
                // Registers the task handle returned by downloadFile; the busy check above and all
                // three callback guards depend on this registration.
                setActive(id, task)
                task.onProgressUpdate(fun(res) {
                    if (activeTaskId() != id) {
                        return
                    }
                    
                    val idx = indexOfTask(tasks.value, id);
                    if (idx < 0) {
                        return
                    }
                    val tk = tasks.value[idx];
                    if (tk.status != "downloading") {
                        tk.status = "downloading"
                    }
                    // Bytes are taken from the progress event as reported, replacing the zeros set
                    // at start.
                    tk.done = res.totalBytesWritten;
                    tk.total = res.totalBytesExpectedToWrite;
                    
                    // 进度只在内存里刷，落盘节流，避免高频写存储
                    val nowMs = Date.now();
                    // Shares lastSync with syncHlsInner, so throttled writes from core syncs and
                    // from direct progress together stay at about one per 2000 ms window.
                    if ((nowMs - lastSync) > 2000) {
                        lastSync = nowMs;
                        persist();
                    }
                })
            };
            
            // 交给 HLS 内核下载；添加失败时标记内核不可用，退回直链下载。
            fun startHls(id: String, fallbackToDirect: (id: String) -> Unit) {
                val i = indexOfTask(tasks.value, id);
                if (i < 0) {
                    return
                }
                val t = tasks.value[i];
                if (t.url == "") {
                    uni_showToast(ShowToastOptions(title = "缺少下载地址", icon = "none"))
                    return
                }
                
                // An exception from the core is handled the same as ok being false.
                val ok = try {
                    hlsAddTask(HlsAddOptions(url = t.url, vodId = t.vodId, nid = t.nid, title = t.title, epName = t.ep)).ok
                } catch (e: Throwable) {
                    console.error("[dl] hlsAddTask failed: " + e);
                    false
                };
                if (!ok) {
                    // Turns off core use for pause, remove, storage and later starts; the next
                    // show probes again only if fewer than three probes have been used.
                    hlsReady = false;
                    uni_showToast(ShowToastOptions(title = "下载内核不可用，改用系统下载", icon = "none"))
                    // In practice the fallback is startDirect, so the same task is retried right
                    // away through downloadFile.
                    fallbackToDirect(id)
                    return
                }
                // Progress is not reset here, unlike the direct path; byte counts arrive later
                // through syncHls.
                t.status = "downloading";
                t.error = ""
                persist()
            };
            
            fun start(id: String) {
                if (hlsReady) {
                    // Passing startDirect as the fallback lets startHls switch paths without
                    // calling start itself.
                    startHls(id, ::startDirect)
                } else {
                    startDirect(id)
                }
            };
            
            // 从清单里找第一条等待或暂停的任务启动。
            fun startNext() {
                // Scans in list order and starts only the first match, so tasks chain one at a
                // time; paused tasks qualify, so the chain can resume a task the user paused.
                var i = 0;
                while (i < tasks.value.length) {
                    if (tasks.value[i].status == "pending" || tasks.value[i].status == "paused") {
                        start(tasks.value[i].id)
                        return
                    }
                    i++;
                }
            };
            
            // 每秒同步一次内核进度；直链下载完成后（pendingSync 为真）接着启动下一个任务。
            fun startPoll() {
                // The guard stops a second interval from being created when onShow fires while a
                // poll is already running.
                if (pollTimer != 0) {
                    return
                }
                // One tick every 1000 ms: the core sync runs first, then the one-shot chaining
                // flag is cleared before startNext, so each completion starts at most one
                // follow-up.
                pollTimer = setInterval(fun() {
                    syncHls();
                    if (pendingSync) {
                        pendingSync = false;
                        startNext();
                    }
                }, 1000);
            };
            
            fun pause(id: String) {
                // With the core ready, the core pauses the task; otherwise only a matching active
                // direct download is aborted, and that task later restarts from zero.
                if (hlsReady) {
                    try {
                        hlsPause(id)
                    } catch (e: Throwable) {
                        console.error("[dl] hlsPause failed: " + e);
                    }
                } else {
                    // 直链下载暂停即中断当前这次下载
                    if (activeTaskId() == id) {
                        abortActive()
                    }
                }
                // The local status is set and written whether or not the core call or the abort
                // succeeded.
                val i = indexOfTask(tasks.value, id);
                if (i >= 0) {
                    tasks.value[i].status = "paused";
                    persist();
                }
            };
            
            fun remove(id: String) {
                // With the core ready, hlsRemove is called with true and the page unlinks nothing
                // itself; without the core, the page aborts the download and deletes the file
                // below.
                if (hlsReady) {
                    try {
                        hlsRemove(id, true)
                    } catch (e: Throwable) {
                        console.error("[dl] hlsRemove failed: " + e);
                    }
                } else {
                    if (activeTaskId() == id) {
                        abortActive()
                    }
                }
                // A task missing from the list stops here, after the core call or the abort has
                // already run.
                val i = indexOfTask(tasks.value, id);
                if (i < 0) {
                    return
                }
                val path = tasks.value[i].path;
                // 直链下载的文件由本页删除，删除结果不影响任务记录的移除。
                if (!hlsReady && path != "") {
                    val fs = uni_getFileSystemManager();
                    // Both callbacks are empty, so a failed unlink is ignored and the record is
                    // removed anyway.
                    fs.unlink(UnLinkOptions(filePath = path, success = fun(_res) {}, fail = fun(_err) {}))
                }
                // The removal and the write happen right away, without waiting for the unlink
                // result.
                tasks.value.splice(i, 1);
                persist();
                // Usage is recomputed immediately; with the core not ready this just clears the
                // text.
                refreshStorage();
            };
            
            // Only tasks with a recorded file path can be played; path and title go to
            // setPlayerArgs before the page navigates to the player.
            fun play(task: DlTask) {
                if (task.path == "") {
                    return
                }
                setPlayerArgs(PlayerArgs(task.path, task.title));
                uni_navigateTo(NavigateToOptions(url = "/pages/player/player"))
            };
            
            // 接住从其他页面发来的新下载，加入清单后立即开始
            fun addPending(tasks: Ref<UTSArray<DlTask>>, onChanged: () -> Unit, start: (id: String) -> Unit) {
                // A null from takeDownloadArgs means nothing was queued, so the function returns
                // quietly; the parameters shadow the outer tasks and start, and onShow passes
                // those same objects.
                val args = takeDownloadArgs() ?: return; // 没有待添加的下载
                // 没有 nid 时退而用当前时间戳
                val nid = safeId(if (args.nid != "") {
                        args.nid
                    } else {
                        Date.now().toString(10)
                    });
                // An empty vodId falls back to "web".
                val vodId = safeId(if (args.vodId != "") {
                        args.vodId
                    } else {
                        "web"
                    });
                // The duplicate check below compares this derived id with the ids already in the
                // list.
                val id = taskIdOf(vodId, nid);
                // 同一任务 id 已存在时提示并跳过
                val exist = indexOfTask(tasks.value, id);
                if (exist >= 0) {
                    uni_showToast(ShowToastOptions(title = "任务已存在", icon = "none"))
                    return
                }
                val task = emptyTask(id, args.url, args.title, vodId, nid, args.ep);
                tasks.value.push(task);
                // onChanged is persist, so the new task is saved before its download begins.
                onChanged();
                // Starts at once even if another task is running; on the direct path, startDirect
                // then only shows its busy toast.
                start(id);
            }
            
            // ==== 页面显示时探测内核、刷新清单并接住新下载；隐藏/卸载时停轮询并落盘 ====
            onShow(fun() {
                // Marks the page alive for the chaining check in finishOk.
                visible = true;
                // Probes the core at most three times per page instance, once per show, and only
                // while it is not ready.
                if (!hlsReady && hlsPrepTry < 3) {
                    hlsPrepTry++;
                    hlsReady = hlsIsReady();
                    // Auto-resume runs at most once per page instance, the first time a probe
                    // succeeds.
                    if (hlsReady && !hlsAutoResumed) {
                        hlsAutoResumed = true;
                        hlsAutoResume();
                    }
                }
                // Order matters: refresh loads the list before the poll syncs into it, and
                // addPending runs last so its duplicate check sees the reloaded list.
                refresh();
                startPoll();
                refreshStorage();
                addPending(tasks, ::persist, ::start);
            });
            // Hiding stops the poll and writes the list, which flushes any throttled in-memory
            // progress.
            onHide(fun() {
                stopPoll();
                persist();
            });
            onUnload(fun() {
                stopPoll();
                // After unload, finishOk no longer sets pendingSync, so a direct download that
                // finishes late does not start another.
                visible = false;
                persist();
            });
            
            // Render function, re-run on reactive changes; keys 0 to 3 tell apart the storage row,
            // the hint, the empty view and the list.
            return fun(): Any? {
                
                return _cE("view", _uM("class" to "page"), _uA(
                    if (unref(storageText) != "") {
                        // Shown only while storageText is non-empty, that is, while the core is
                        // ready and its storage query succeeded.
                        _cE("view", _uM("key" to 0, "class" to "store"), _uA(
                            _cE("text", _uM("class" to "store-text"), _tD(unref(storageText)), 1),
                            _cE("view", _uM("class" to "store-btn", "onClick" to ::askClearTemp), _uA(
                                _cE("text", _uM("class" to "store-btn-text"), "清理临时文件")
                            ))
                        ))
                    } else {
                        // _cC emits a v-if placeholder when the block is hidden.
                        _cC("v-if", true)
                    }
                    ,
                    if (unref(capsHint) != "") {
                        // capsHint is computed once in setup, and the block is shown whenever it
                        // is non-empty.
                        _cE("view", _uM("key" to 1, "class" to "cap-tip"), _uA(
                            _cE("text", _uM("class" to "cap-tip-text"), _tD(capsHint), 1)
                        ))
                    } else {
                        _cC("v-if", true)
                    }
                    ,
                    if (tasks.value.length == 0) {
                        // Shown when the list has no tasks.
                        _cE("view", _uM("key" to 2, "class" to "empty"), _uA(
                            _cE("text", _uM("class" to "empty-title"), "暂无下载任务"),
                            _cE("text", _uM("class" to "empty-tip"), "在站内点「下载」后，任务会出现在这里"),
                            _cE("text", _uM("class" to "empty-tip"), "离线文件保存在应用沙盒内，卸载 App 才会清空")
                        ))
                    } else {
                        // Each row is keyed by task id, so rows keep their identity when tasks are
                        // spliced out or appended.
                        _cE("scroll-view", _uM("key" to 3, "class" to "list", "scroll-y" to true), _uA(
                            _cE(Fragment, null, RenderHelpers.renderList(tasks.value, fun(t, __key, __index, _cached): Any {
                                return _cE("view", _uM("class" to "item", "key" to t.id), _uA(
                                    _cE("text", _uM("class" to "item-title"), _tD(t.title), 1),
                                    _cE("text", _uM("class" to "item-sub"), _tD(statusOf(t)), 1),
                                    _cE("view", _uM("class" to "bar-bg"), _uA(
                                        _cE("view", _uM("class" to "bar-fg", "style" to _nS(_uM("width" to widthOf(t)))), null, 4)
                                    )),
                                    _cE("view", _uM("class" to "ops"), _uA(
                                        if (t.status == "downloading") {
                                            // Pause appears only for downloading tasks.
                                            _cE("view", _uM("key" to 0, "class" to "op", "onClick" to fun(){
                                                pause(t.id)
                                            }), _uA(
                                                _cE("text", _uM("class" to "op-text"), "暂停")
                                            ), 8, _uA(
                                                "onClick"
                                            ))
                                        } else {
                                            _cC("v-if", true)
                                        }
                                        ,
                                        if (!(t.status == "downloading") && !(t.status == "merging") && !(t.status == "done")) {
                                            // Start is offered for every status except
                                            // downloading, merging and done, so pending, paused
                                            // and error tasks all get it.
                                            _cE("view", _uM("key" to 1, "class" to "op", "onClick" to fun(){
                                                start(t.id)
                                            }), _uA(
                                                _cE("text", _uM("class" to "op-text"), "开始")
                                            ), 8, _uA(
                                                "onClick"
                                            ))
                                        } else {
                                            _cC("v-if", true)
                                        }
                                        ,
                                        if (t.status == "done") {
                                            // Play appears only for done tasks, and play still
                                            // checks that a path was recorded.
                                            _cE("view", _uM("key" to 2, "class" to "op", "onClick" to fun(){
                                                play(t)
                                            }), _uA(
                                                _cE("text", _uM("class" to "op-text"), "播放")
                                            ), 8, _uA(
                                                "onClick"
                                            ))
                                        } else {
                                            _cC("v-if", true)
                                        }
                                        ,
                                        _cE("view", _uM("class" to "op", "onClick" to fun(){
                                            // Delete is shown for every status, including
                                            // downloading and merging.
                                            remove(t.id)
                                        }), _uA(
                                            _cE("text", _uM("class" to "op-text"), "删除")
                                        ), 8, _uA(
                                            "onClick"
                                        ))
                                    ))
                                ))
                            }), 128)
                        ))
                    }
                ))
            }
        }
        // Built lazily, once, from styles0 on first access.
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(
                styles0
            ))
        }
        // Maps each CSS class used by the render function to its style properties; as a getter, it
        // builds a new map on every read.
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM(
                    "page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "backgroundColor" to "#f7f8fa")),
                    "store" to _pS(_uM("flexDirection" to "row", "alignItems" to "center", "justifyContent" to "space-between", "marginTop" to 8, "marginRight" to 12, "marginBottom" to 0, "marginLeft" to 12, "paddingTop" to 8, "paddingRight" to 12, "paddingBottom" to 8, "paddingLeft" to 12, "backgroundColor" to "#ffffff", "borderTopLeftRadius" to 10, "borderTopRightRadius" to 10, "borderBottomRightRadius" to 10, "borderBottomLeftRadius" to 10)),
                    "store-text" to _pS(_uM("fontSize" to 12, "color" to "#999999")),
                    "cap-tip" to _pS(_uM("flexDirection" to "row", "marginTop" to 8, "marginRight" to 12, "marginBottom" to 0, "marginLeft" to 12, "paddingTop" to 8, "paddingRight" to 12, "paddingBottom" to 8, "paddingLeft" to 12, "backgroundColor" to "#f6f7f9", "borderTopLeftRadius" to 10, "borderTopRightRadius" to 10, "borderBottomRightRadius" to 10, "borderBottomLeftRadius" to 10)),
                    "cap-tip-text" to _pS(_uM("fontSize" to 12, "color" to "#666666", "lineHeight" to "18px")),
                    "store-btn" to _pS(_uM("paddingTop" to 4, "paddingRight" to 10, "paddingBottom" to 4, "paddingLeft" to 10, "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8, "backgroundColor" to "#f2f3f5")),
                    "store-btn-text" to _pS(_uM("fontSize" to 12, "color" to "#666666")),
                    "empty" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "alignItems" to "center", "justifyContent" to "center", "paddingTop" to 0, "paddingRight" to 32, "paddingBottom" to 0, "paddingLeft" to 32)),
                    "empty-title" to _pS(_uM("fontSize" to 15, "color" to "#666666")),
                    "empty-tip" to _pS(_uM("marginTop" to 8, "fontSize" to 12, "color" to "#999999", "textAlign" to "center", "lineHeight" to "18px")),
                    "list" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%")),
                    "item" to _pS(_uM("marginTop" to 12, "marginRight" to 12, "marginBottom" to 0, "marginLeft" to 12, "paddingTop" to 14, "paddingRight" to 14, "paddingBottom" to 14, "paddingLeft" to 14, "backgroundColor" to "#ffffff", "borderTopLeftRadius" to 12, "borderTopRightRadius" to 12, "borderBottomRightRadius" to 12, "borderBottomLeftRadius" to 12)),
                    "item-title" to _pS(_uM("fontSize" to 14, "color" to "#333333", "fontWeight" to "bold", "lines" to 2, "textOverflow" to "ellipsis")),
                    "item-sub" to _pS(_uM("marginTop" to 6, "fontSize" to 12, "color" to "#999999")),
                    "bar-bg" to _pS(_uM("marginTop" to 10, "height" to 6, "borderTopLeftRadius" to 3, "borderTopRightRadius" to 3, "borderBottomRightRadius" to 3, "borderBottomLeftRadius" to 3, "backgroundColor" to "#f0f1f3", "overflow" to "hidden")),
                    "bar-fg" to _pS(_uM("height" to 6, "backgroundColor" to "#fb7299")),
                    "ops" to _pS(_uM("marginTop" to 12, "flexDirection" to "row", "justifyContent" to "flex-end")),
                    "op" to _pS(_uM("marginLeft" to 10, "paddingTop" to 6, "paddingRight" to 14, "paddingBottom" to 6, "paddingLeft" to 14, "borderTopLeftRadius" to 15, "borderTopRightRadius" to 15, "borderBottomRightRadius" to 15, "borderBottomLeftRadius" to 15, "backgroundColor" to "#f5f6f8")),
                    "op-text" to _pS(_uM("fontSize" to 12, "color" to "#555555"))
                )
            }
        // Component options: attribute inheritance is on, and there are no injections, emits,
        // props or child components.
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = utsArrayOf()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
