/*
 * Holds mutable endpoint-switching state: the active endpoint name, counters and timestamps for
 * failures, probes and slow responses, and a running latency baseline.
 */
package com.sellatro.app.voice

/**
 * 端点切流状态：当前端点、失败计数与时间戳、延迟基线、慢响应计数。
 */
class EndpointState {
    var endpoint: String = "primary"
    var consecutiveFails: Int = 0
    var lastFailAt: Long = 0L
    var serviceFails: Int = 0
    var lastServiceFailAt: Long = 0L
    var lastProbeAt: Long = 0L
    var latencyBaselineMs: Double = 0.0
    var latencySamples: Int = 0
    var debugForceBackup: Boolean = false
    var slowHits: Int = 0
    var lastSlowAt: Long = 0L
}
