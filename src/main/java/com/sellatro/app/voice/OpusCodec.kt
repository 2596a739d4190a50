package com.sellatro.app.voice

// 编码器边界：调用方投 PCM → poll 取出编码输出。
interface OpusCodec {
    /** @param presentationUs 该段 PCM 的呈现时间(微秒)；eos 标记流结束。 */
    fun offer(pcm: ByteArray, presentationUs: Long, eos: Boolean): Boolean
    /**
     * Takes encoded output after offer; timeoutUs is in microseconds.
     */
    fun poll(timeoutUs: Long): OpusOutput?
    fun close()
}
