/*
 * Routes the wrapped body's bytes through a counting sink, so each chunk that is sent also updates
 * the callback's percentage.
 */
package com.example.sadas.api

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Wraps [body] and reports the written share of it, in percent, as it is sent.
 */
class ProgressRequestBody(
    private val body: RequestBody,
    private val onProgress: (Int) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val countingSink = object : ForwardingSink(sink) {
            override fun write(source: okio.Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // Skipped when the length is unknown (-1) or zero. For example, 512 of 2048 bytes
                // reports 25.
                if (total > 0) onProgress((written * 100 / total).toInt())
            }
        }.buffer()
        body.writeTo(countingSink)
        // Pushes bytes still held in the buffer through the counting sink, so the last chunk is
        // written and counted.
        countingSink.flush()
    }
}
