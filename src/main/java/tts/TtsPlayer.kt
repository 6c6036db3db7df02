/*
 * Plays streamed text-to-speech audio: callers pass Base64 chunks to onAudioData, a single-thread
 * message executor decodes them into byte arrays and puts them on a bounded queue, and a
 * single-thread decoder executor runs a loop that drains that queue. For MP3 the loop feeds a
 * MediaCodec decoder and writes its PCM output to an AudioTrack; for PCM it writes the queued
 * bytes straight to the track. A semaphore gets one permit per queued chunk plus extra ones for
 * end of stream and stop, so the loop sleeps instead of spinning when the queue is empty. start()
 * must come before onAudioData, because the executors exist only after it, and every state change
 * reaches the listener.
 */
package tts

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Base64
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * TTS 播放器封装。
 * 接收 Base64 编码的 MP3 或 PCM 音频块，使用 MediaCodec 解码（如果需要）并通过 AudioTrack 播放。
 *
 */
class TtsPlayer(private val listener: PlaybackListener) {

    /**
     * Callback for every real state change; it runs on whichever thread made the change: the
     * decoder thread, the message thread or the thread calling start() or stop().
     */
    interface PlaybackListener {
        fun onStateChanged(state: PlaybackState, message: String?)
    }

    private var audioTrack: AudioTrack? = null
    private var codec: MediaCodec? = null

    /**
     * Holds at most 20 chunks; when it is full, put() in enqueueChunk blocks the message thread
     * until the decoder loop polls a chunk.
     */
    private val audioQueue = ArrayBlockingQueue<ByteArray>(MAX_QUEUE_SIZE)
    private var messageExecutor: ExecutorService? = null
    private var decoderExecutor: ExecutorService? = null

    /**
     * Written by the message thread and by stop(), read by the decoder thread, so it is volatile;
     * once set, an empty queue means no more data rather than a wait.
     */
    @Volatile
    private var streamEnded = false
    @Volatile
    private var presentationTimeUs = 0L
    /**
     * Starts with no permits; enqueueChunk adds one per chunk, a stream-state 2 call adds one and
     * stop() adds 20, so a blocked acquire() always has something to wake it.
     */
    private val chunkSignal = Semaphore(0)
    @Volatile
    private var decoderThread: Thread? = null

    @Volatile
    private var state: PlaybackState = PlaybackState.IDLE
    @Volatile
    private var audioType: AudioCodec = AudioCodec.MP3

    companion object {
        private const val TAG = "TtsPlayer"
        /**
         * 10,000 microseconds, so each dequeueInputBuffer or dequeueOutputBuffer call waits at
         * most 10 ms.
         */
        private const val TIMEOUT_US = 10_000L
        private const val MAX_QUEUE_SIZE = 20
        private const val SAMPLE_RATE = 24000
        private const val CHANNELS = 1
        private const val BIT_DEPTH = 16
        /**
         * With one channel and 16 bits this resolves to mono 16-bit PCM at 24 kHz, which is 24000
         * × 1 × 2 = 48,000 bytes per second of audio.
         */
        private val CHANNEL_CONFIG = if (CHANNELS == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        private val AUDIO_FORMAT = if (BIT_DEPTH == 16) AudioFormat.ENCODING_PCM_16BIT else AudioFormat.ENCODING_PCM_8BIT
        private const val MIME_TYPE_MP3 = "audio/mpeg"
        private const val MIME_TYPE_PCM = "audio/raw"
    }

    /**
     * Shortcut for a stream whose chunks are already raw PCM in the format set in the companion
     * object.
     */
    fun startPcm() {
        start(AudioCodec.PCM)
    }

    fun start(codec:AudioCodec){
        // A second start while a session is starting or playing is ignored, so it cannot replace
        // the executors that session is using.
        if (state == PlaybackState.PLAYING || state == PlaybackState.STARTING) {
            return
        }
        // Shuts down and interrupts any earlier session's executors before new ones are made, so
        // an old decoder thread blocked in acquire() exits.
        shutdownExecutors()
        messageExecutor = Executors.newSingleThreadExecutor()
        decoderExecutor = Executors.newSingleThreadExecutor()
        setState(PlaybackState.STARTING)
        streamEnded = false
        // The queue, the permits and the timestamp are reset here, before the decoder task is
        // submitted, so nothing left over from an earlier session reaches the new loop.
        audioQueue.clear()
        chunkSignal.drainPermits()
        presentationTimeUs = 0L
        audioType = codec

        try {
            decoderExecutor?.execute { startPlayback(codec) }
        } catch (e: RejectedExecutionException) {
            Log.w(TAG, "线程池已关闭，无法启动解码任务: ${e.message}")
            setState(PlaybackState.IDLE, "无法启动播放：线程池已关闭")
        }
    }

    /**
     * Runs on the decoder executor. It builds the codec (MP3 only) and the track, runs the loop,
     * and always releases both on the way out.
     */
    private fun startPlayback(audioType: AudioCodec) {
        try {
            // The decoder thread of an earlier start releases its codec and track before new ones are made.
            decoderThread?.join()
        } catch (_: InterruptedException) {
            return
        }
        // Recorded so stop() can tell whether it is running on this thread and must release the
        // codec and track itself.
        decoderThread = Thread.currentThread()
        try {
            if (audioType == AudioCodec.MP3) {
                // The decoder is configured for the same 24 kHz mono format the AudioTrack uses;
                // its output is not resampled.
                val mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE_MP3, SAMPLE_RATE, CHANNELS)
                codec = MediaCodec.createDecoderByType(MIME_TYPE_MP3)
                codec?.configure(mediaFormat, null, null, 0)
                codec?.start()
            }

            val minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT)

            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AUDIO_FORMAT).setSampleRate(SAMPLE_RATE).setChannelMask(CHANNEL_CONFIG).build())
                .setBufferSizeInBytes(minBufferSize * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            audioTrack?.play()

            setState(PlaybackState.PLAYING)
            decodeLoop(audioType)
        } catch (e: Exception) {
            val errorMsg = "初始化或启动解码失败: ${e.message}"
            Log.e(TAG, errorMsg, e)
            setState(PlaybackState.ERROR, errorMsg)
            stop(fromError = true)
        } finally {
            releaseResources()
            // COMPLETED and ERROR are left for the listener to see; any other exit, such as a join
            // cut short, ends in IDLE.
            if (state != PlaybackState.ERROR && state != PlaybackState.COMPLETED) {
                setState(PlaybackState.IDLE)
            }
        }
    }

    private fun decodeLoop(audioType: AudioCodec) {
        val bufferInfo = MediaCodec.BufferInfo()
        var isInputDone = false
        var isOutputDone = false
        // Holds an input buffer index that was dequeued but not filled, so after a wait the loop
        // fills that buffer instead of dequeuing another.
        var pendingInputIndex = -1

        // stop() interrupts this thread, which ends the loop even when the state has already gone past STOPPING.
        while (!isOutputDone && state != PlaybackState.STOPPING && state != PlaybackState.ERROR && !Thread.currentThread().isInterrupted) {
            try {
                if (audioType == AudioCodec.MP3) {
                    val currentCodec = codec ?: run {
                        Log.e(TAG, "MediaCodec 为 null，退出解码循环。")
                        setState(PlaybackState.ERROR, "MediaCodec 已失效。")
                        break
                    }
                    if (!isInputDone) {
                        val inputBufferIndex = if (pendingInputIndex >= 0) pendingInputIndex else currentCodec.dequeueInputBuffer(TIMEOUT_US)
                        pendingInputIndex = -1
                        if (inputBufferIndex >= 0) {
                            val inputBuffer = codec?.getInputBuffer(inputBufferIndex)
                            if (inputBuffer == null) {
                                Log.e(TAG, "getInputBuffer 返回 null for index: $inputBufferIndex. 设备特定问题？退出。")
                                setState(PlaybackState.ERROR, "无法获取 MediaCodec 输入缓冲区。")
                                break
                            }
                            // poll() never blocks, so an empty queue falls through to the
                            // end-of-stream check or the semaphore wait below.
                            val chunk = audioQueue.poll()
                            if (chunk != null && chunk.isNotEmpty()) {
                                inputBuffer.clear()
                                inputBuffer.put(chunk)
                                codec?.queueInputBuffer(inputBufferIndex, 0, chunk.size, presentationTimeUs, 0)
                                // Integer division by 24000 happens first: a 48,000-byte chunk
                                // adds 2 × 1,000,000 = 2,000,000 µs, while any chunk under 24,000
                                // bytes adds 0.
                                presentationTimeUs += (chunk.size / SAMPLE_RATE) * 1_000_000L
                            } else {
                                if (streamEnded) {
                                    // An empty buffer flagged END_OF_STREAM tells the decoder no
                                    // more input follows; it then flushes what it holds and marks
                                    // its last output buffer the same way.
                                    codec?.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    isInputDone = true
                                } else {
                                    try {
                                        // Blocks until enqueueChunk, the end-of-stream marker or
                                        // stop() releases a permit; then the loop starts over and
                                        // reuses the same input buffer.
                                        pendingInputIndex = inputBufferIndex
                                        chunkSignal.acquire()
                                    } catch (_: InterruptedException) {
                                        Thread.currentThread().interrupt()
                                        Log.w(TAG, "解码线程被中断，即将退出。")
                                        break
                                    }
                                    continue
                                }
                            }
                        } else if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            Log.v(TAG, "输入缓冲区暂时不可用。")
                        }
                    }
                    // Output is drained on every pass, even right after queuing input, so decoded
                    // PCM keeps flowing to the track while input arrives.
                    val outputBufferIndex = codec?.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                    if (outputBufferIndex == null) {
                        Log.e(TAG, "dequeueOutputBuffer 返回 null，MediaCodec可能已失效。")
                        setState(PlaybackState.ERROR, "解码器输出缓冲区异常。")
                        break
                    }
                    // The INFO_ constants are negative status codes; only a non-negative index
                    // names a real output buffer.
                    when (outputBufferIndex) {
                        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { codec?.outputFormat }
                        MediaCodec.INFO_TRY_AGAIN_LATER -> {
                            if (isInputDone && audioQueue.isEmpty() && chunkSignal.availablePermits() == 0) {}
                        }
                        MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {}
                        else -> {
                            val outputBuffer: ByteBuffer? = codec?.getOutputBuffer(outputBufferIndex)
                            if (outputBuffer != null) {
                                if (bufferInfo.size > 0) {
                                    // Position and limit frame exactly the bytes the decoder
                                    // reported valid, so get() copies bufferInfo.size bytes
                                    // starting at bufferInfo.offset.
                                    outputBuffer.position(bufferInfo.offset)
                                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                    val pcmChunk = ByteArray(bufferInfo.size)
                                    outputBuffer.get(pcmChunk)
                                    // In stream mode this write blocks until the track accepts the
                                    // bytes, which paces decoding to playback speed.
                                    audioTrack?.write(pcmChunk, 0, pcmChunk.size)
                                }
                                try {
                                    // The second argument is false because there is no output
                                    // surface; the PCM has already been copied out, so the buffer
                                    // goes back to the codec unrendered.
                                    codec?.releaseOutputBuffer(outputBufferIndex, false)
                                } catch (e: IllegalStateException) {
                                    Log.e(TAG, "releaseOutputBuffer() 失败，可能是 MediaCodec 处于 Released 状态：${e.message}")
                                    setState(PlaybackState.ERROR, "MediaCodec 在释放输出缓冲区时状态异常。")
                                    break
                                }
                                // The end-of-stream flag can come on a buffer with data, so it is
                                // checked after that data has been written.
                                if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    isOutputDone = true
                                }
                            } else {
                                Log.e(TAG, "getOutputBuffer 返回 null for index: $outputBufferIndex. 设备特定问题？退出。")
                                try {
                                    codec?.releaseOutputBuffer(outputBufferIndex, false)
                                } catch (e: IllegalStateException) {
                                    Log.e(TAG, "尝试释放输出缓冲区失败（在 getOutputBuffer 返回 null 后）：${e.message}")
                                }
                                // Setting ERROR ends the loop at its next condition check rather
                                // than with a break here.
                                setState(PlaybackState.ERROR, "无法获取 MediaCodec 输出缓冲区。")
                            }
                        }
                    }
                } else {
                    // PCM mode skips the codec: each queued chunk goes straight to the track and
                    // the same permit wait is used when the queue is empty.
                    val chunk = audioQueue.poll()
                    if (chunk != null && chunk.isNotEmpty()) {
                        audioTrack?.write(chunk, 0, chunk.size)
                        presentationTimeUs += (chunk.size / SAMPLE_RATE) * 1_000_000L
                    } else {
                        if (streamEnded) {
                            // The end is reached only when the queue is empty and the stream has
                            // ended, so chunks queued before the final one still play.
                            isOutputDone = true
                        } else {
                            try {
                                chunkSignal.acquire()
                            } catch (e: InterruptedException) {
                                Thread.currentThread().interrupt()
                                Log.w(TAG, "PCM 播放线程被中断，即将退出。error: ${e.message}")
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                val errorMsg = "解码播放循环中发生错误: ${e.message}"
                Log.e(TAG, errorMsg, e)
                setState(PlaybackState.ERROR, errorMsg)
                break
            }
        }
        // A natural end and a stop seen by the loop both report COMPLETED, with different
        // messages; an error keeps ERROR.
        if (isOutputDone) setState(PlaybackState.COMPLETED, "音频播放完成。")
        else if (state == PlaybackState.STOPPING) setState(PlaybackState.COMPLETED, "播放已停止。")
        Log.d(TAG, "解码播放循环结束。最终状态: $state")
    }

    private fun enqueueChunk(chunk: ByteArray) {
        // Chunks are accepted only while the state is not STOPPING, IDLE or ERROR; the permit is
        // released after put() so the decoder never wakes to an empty queue for this chunk.
        if (state != PlaybackState.STOPPING && state != PlaybackState.IDLE && state != PlaybackState.ERROR) {
            try {
                audioQueue.put(chunk)
                chunkSignal.release()
            } catch (_: InterruptedException) {
                // The interrupt flag is restored so the executor's shutdown can still see it.
                Thread.currentThread().interrupt()
                setState(PlaybackState.ERROR, "缓冲区操作中断。")
            } catch (e: Exception) {
                Log.e(TAG, "添加音频块到缓冲区失败: ${e.message}", e)
                setState(PlaybackState.ERROR, "添加音频块失败。")
            }
        }
    }

    fun onAudioData(streamState: Int, audioData: String) {
        try {
            // Decoding and queueing run off the caller's thread, so a full queue never blocks it.
            // Before start() the executor is null and data is silently ignored.
            messageExecutor?.execute {
                // An empty string is passed as an empty array, so a final message with no audio
                // still ends the stream.
                val byteArray = if (audioData.isNotEmpty()) Base64.decode(audioData, Base64.DEFAULT) else ByteArray(0)

                // 0、1：普通音频块；2：最后一块，标记流结束
                when (streamState) {
                    0, 1 -> {
                        if (byteArray.isNotEmpty()) {
                            enqueueChunk(byteArray)
                        }
                        // The first ordinary chunk moves STARTING to PLAYING, even if the decoder
                        // thread has not yet built its codec and track.
                        if (state == PlaybackState.STARTING) setState(PlaybackState.PLAYING)
                    }
                    2 -> {
                        if (byteArray.isNotEmpty()) {
                            enqueueChunk(byteArray)
                        }
                        streamEnded = true
                        // This extra permit wakes a decoder blocked in acquire() so it can see
                        // streamEnded and send end of stream, or finish PCM playback.
                        chunkSignal.release()
                    }
                    else -> Log.w(TAG, "未知的音频状态: $streamState")
                }
            }
        } catch (e: RejectedExecutionException) {
            Log.w(TAG, "线程池已关闭，无法处理音频数据: ${e.message}")
        }
    }
    private fun setState(newState: PlaybackState, message: String? = null) {
        // Repeated calls with the same state are dropped, so the listener hears each transition
        // once and the message of a repeat is lost.
        if (state != newState) {
            Log.d(TAG, "PlaybackState changed: $state -> $newState, Message: $message")
            state = newState
            listener.onStateChanged(newState, message)
        }
    }
    fun stop(fromError: Boolean) {
        // Returns early if already idle or stopping, so repeated stop() calls are harmless.
        if (state == PlaybackState.IDLE || state == PlaybackState.STOPPING) {
            Log.d(TAG, "播放器已停止或正在停止。")
            return
        }
        setState(PlaybackState.STOPPING)
        streamEnded = true
        // Twenty permits make sure a decoder blocked in acquire() wakes even if the queue state
        // does not change again.
        chunkSignal.release(MAX_QUEUE_SIZE)
        try {
             decoderExecutor?.execute { 
                Log.d(TAG, "正在等待解码线程完成或退出...") 
            } 
        } catch (e: RejectedExecutionException) {
            Log.w(TAG, "线程池已关闭，无法提交解码任务: ${e.message}")
        }
        shutdownExecutors()
        // Only the decoder thread releases the codec and track here, so they are never freed while
        // that thread is still using them.
        if (Thread.currentThread() === decoderThread) releaseResources()
        // A manual stop reports COMPLETED before IDLE; a stop triggered by an error goes straight
        // from STOPPING to IDLE.
        if (!fromError) {
            setState(PlaybackState.COMPLETED, "播放已手动停止。")
        }
        setState(PlaybackState.IDLE)
    }
    /**
     * shutdownNow() interrupts threads blocked in put() or acquire(). The termination wait runs on
     * its own thread so stop() returns at once; the fields are cleared before it starts.
     */
    private fun shutdownExecutors() {
        Log.d(TAG, "正在关闭 ExecutorServices...")
        val oldMessageExecutor = messageExecutor
        val oldDecoderExecutor = decoderExecutor
        messageExecutor = null
        decoderExecutor = null
        oldMessageExecutor?.shutdownNow() 
        oldDecoderExecutor?.shutdownNow()
        Thread {
            try {
                // Each wait lasts up to 2 seconds and they run one after the other, so this helper
                // thread can live for up to 4 seconds.
                if (oldMessageExecutor?.awaitTermination(2, TimeUnit.SECONDS) == false)
                    Log.w(TAG, "webSocketMessageExecutor 关闭超时")
                if (oldDecoderExecutor?.awaitTermination(2, TimeUnit.SECONDS) == false)
                    Log.w(TAG, "decoderExecutor 关闭超时")
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.w(TAG, "等待 ExecutorService 关闭时被中断。") 
            } finally {
                Log.d(TAG, "ExecutorServices 已关闭。")
            }
        }.start()
    }
    private fun releaseResources() {
        // The track is stopped before it is released; any failure is logged and the field is still
        // cleared.
        audioTrack?.let {
            try {
                it.stop()
                it.release()
            } catch (e: Exception) {
                Log.e(TAG, "释放 AudioTrack 失败: ${e.message}")
            }
        }
        audioTrack = null
        codec?.let {
            try {
                it.stop()
                it.release()
            } catch (e: Exception) {
                Log.e(TAG, "释放 MediaCodec 失败: ${e.message}")
            }
        }
        // Both fields are cleared, so a second call, for example from stop() and then from the
        // finally block in startPlayback, does nothing.
        codec = null
    }

}
