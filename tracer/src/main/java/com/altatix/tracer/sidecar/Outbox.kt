/*
 * Serializes messages onto an output stream as newline-separated lines from one daemon worker, so
 * callers only enqueue. Control messages queue without bound, windows up to capacity, and recorder
 * lines while their total length stays within recorderBytes. Each enqueue releases a semaphore
 * permit to wake the worker, which writes control before windows, writes recordings only when both
 * are empty, and flushes after each pass. After close it keeps draining until all queues are
 * empty; a failed write stops it.
 */
package com.altatix.tracer.sidecar

import com.altatix.client.Json
import com.altatix.tracer.protocol.Message
import com.altatix.tracer.protocol.RecorderLimits

import java.io.BufferedWriter
import java.io.OutputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class Outbox(
    output: OutputStream,
    capacity: Int = 16,
    private val recorderBytes: Long = RecorderLimits.INGRESS_BYTES,
) : AutoCloseable {
    private val control = LinkedBlockingQueue<Message>()
    /**
     * offer returns false instead of blocking once capacity windows are waiting.
     */
    private val windows = ArrayBlockingQueue<Message>(capacity)
    private val recordings = ConcurrentLinkedQueue<String>()
    /**
     * Sum of payload lengths queued but not yet written; the worker subtracts each one as it
     * writes it.
     */
    private val reserved = AtomicLong(0)
    private val wake = Semaphore(0)
    private val running = AtomicBoolean(true)
    private val writer: BufferedWriter = output.bufferedWriter()

    private val worker = Thread(::drain, "tracer-outbox").apply {
        isDaemon = true
        start()
    }

    fun send(message: Message) {
        // Once the worker has ended (the output failed, or after close) nothing would write it.
        if (!worker.isAlive) return
        control.add(message)
        wake.release()
    }

    fun offer(message: Message): Boolean {
        val accepted = windows.offer(message)
        if (accepted) wake.release()
        return accepted
    }

    fun recorder(connection: String, line: String, dropped: Int): Boolean {
        val payload = "{\"event\":\"recorder\",\"connection\":\"$connection\",\"dropped\":$dropped,\"line\":$line}"
        // Reserve space in the recorder budget; undo the reservation if it is exceeded.
        if (reserved.addAndGet(payload.length.toLong()) > recorderBytes) {
            // With a budget of 1000, 990 reserved and a 40-character payload, the sum reaches
            // 1030, so it drops back to 990 and the line is refused.
            reserved.addAndGet(-payload.length.toLong())
            return false
        }
        recordings.add(payload)
        wake.release()
        return true
    }

    private fun drain() {
        try {
            while (running.get() || control.isNotEmpty() || windows.isNotEmpty() || recordings.isNotEmpty()) {
                // The timeout rechecks running and the queues even without a permit; draining
                // permits lets one pass serve many releases.
                wake.tryAcquire(200, TimeUnit.MILLISECONDS)
                wake.drainPermits()
                while (true) {
                    val next = control.poll() ?: windows.poll()
                    if (next != null) {
                        writer.write(Json.write(next))
                        writer.write("\n")
                        continue
                    }
                    val recording = recordings.poll() ?: break
                    reserved.addAndGet(-recording.length.toLong())
                    writer.write(recording)
                    writer.write("\n")
                }
                writer.flush()
            }
        } catch (e: Exception) {
            // Ends the worker, so later send calls are dropped.
            running.set(false)
        }
    }

    override fun close() {
        running.set(false)
        wake.release()
        // Waits at most two seconds for queued lines to be written.
        worker.join(2000)
    }
}
