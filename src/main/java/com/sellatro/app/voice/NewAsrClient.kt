package com.sellatro.app.voice

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each callback carries the session and connection ids it was built for and does nothing once
 * either controller id has moved on.
 */
internal class NewAsrClient(
    private val connSid: Int,
    private val controller: VoiceController,
    private val connId: Int,
    private val token: String,
) : AsrCallbacks {
            override fun onStarted() { if (connSid != controller.sessionId || connId != controller.connectionId) return
                    // 救回 → 恢复实时（串行在 scope）
                    if (controller.rescuePending) controller.scope.launch { if (connSid != controller.sessionId || connId != controller.connectionId) return@launch; controller.onRescueSucceeded() }
            }
            override fun onPartial(r: AsrResult) { if (connSid != controller.sessionId || connId != controller.connectionId) return
                    // The ids are checked again inside the launch because they can change before
                    // the scope runs the block.
                    controller.scope.launch { if (connSid != controller.sessionId || connId != controller.connectionId) return@launch; controller.onPreview(r.text) }
            }
            override fun onFinal(r: AsrResult) {
                    if (connSid != controller.sessionId || connId != controller.connectionId) return
                    // Set before launching, so an onError that follows the final finds
                    // receivedFinal true and takes the THINKING branch instead of rescue.
                    controller.receivedFinal = true; controller.finalText = r.text
                    controller.scope.launch {
                        if (connSid != controller.sessionId || connId != controller.connectionId) return@launch
                        // 立即请求录音线程停止，在 IO 线程上等待其结束。
                        val stopMic = controller.capturer.requestStop()
                        // State becomes THINKING before the wait, so errors arriving during the
                        // mic stop are not treated as recording errors.
                        controller.state = VState.THINKING
                        val stopped = withContext(Dispatchers.IO) { stopMic() }
                        // The ids are checked again because the session may have changed while
                        // waiting on IO.
                        if (connSid != controller.sessionId || connId != controller.connectionId) return@launch
                        // final → 录音结束：收尾音频文件，删除断点缓存。
                        controller.clip?.finish(); controller.clip = null
                        controller.recoveryBuffer?.delete(); controller.recoveryBuffer = null
                        if (!stopped) {
                            controller.cancel()
                            controller.onError("MIC_STOP_TIMEOUT", "麦克风结束超时")
                            return@launch
                        }
                        // 先显示定稿文本，再润色提交
                        controller.onPreview(r.text)
                        controller.polishAndCommit(r.text, token, connSid)
                    }
            }
            override fun onError(code: String, msg: String) {
                    controller.scope.launch {
                        // 旧会话 / 旧连接的回调直接忽略。
                        if (connSid != controller.sessionId || connId != controller.connectionId) return@launch
                        Log.w("VoiceController", "asr error $code $msg")
                        // The preemption and auth codes come first, so they never trigger a rescue
                        // even while recording.
                        when {
                            // 被另一台设备抢占：停录并放弃本句。
                            code == "DEVICE_PREEMPTED" -> { Log.w("VoiceController", "被另一台设备抢占，停录并放弃本句"); controller.cancel(); controller.onError(code, msg) }
                            // 额度耗尽 / 密钥无效 / 缺授权：重试无用，停录如实提示。
                            code == "QUOTA_EXCEEDED" || code == "UNAUTHORIZED" || code == "NO_AUTH" -> { Log.w("VoiceController", "$code 重试无用，停录并如实告知"); controller.cancel(); controller.onError(code, msg) }
                            // 录音中出错：走救回流程。
                            controller.state == VState.RECORDING && !controller.sessionCancelled -> controller.scheduleRescue(code, msg)
                            // 已定稿后识别连接断开：由润色收尾。
                            controller.state == VState.THINKING && controller.receivedFinal -> Log.w("VoiceController", "定稿后识别连接断开，等润色收尾")
                            else -> controller.finishFailedSession(connSid, code, msg)
                        }
                    }
            }
}
