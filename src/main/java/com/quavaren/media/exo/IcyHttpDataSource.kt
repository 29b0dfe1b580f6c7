package com.quavaren.media.exo

import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.Objects

import kotlin.math.min

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response

/**
 * Our own custom HTTP DataSource that allows requesting ICY-Metadata
 */
class IcyHttpDataSource(isNetwork: Boolean) : BaseDataSource(isNetwork), HttpDataSource, IcyInputStream.IcyMetadataListener {
    private var responseByteStream: InputStream? = null
    private var opened = false
    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var bytesRead: Long = 0
    private var bytesSkipped: Long = 0

    override fun getResponseHeaders(): Map<String, List<String>> {
        return response?.headers?.toMultimap() ?: emptyMap<String, List<String>>()
    }

    override fun getResponseCode(): Int {
        return response?.code ?: -1
    }

    override fun getUri(): Uri? {
        return response?.let {
            Uri.parse(it.request.url.toString())
        }
    }

    override fun setRequestProperty(name: String, value: String) {
        // There is no request property store to write to.
        throw NullPointerException()
    }

    override fun clearRequestProperty(name: String) {
        TODO("Not yet implemented")
    }

    override fun clearAllRequestProperties() {
        TODO("Not yet implemented")
    }

    override fun onMetadata(metadata: Metadata) {
    }

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        // Counters restart at zero on every open, so skip and read accounting never carries over
        // from an earlier transfer.
        bytesRead = 0L
        bytesSkipped = 0L
        transferInitializing(dataSpec)

        val requestUrl = dataSpec.uri.toString()
        // toHttpUrlOrNull returns null for anything OkHttp cannot parse as an http or https URL,
        // including other schemes.
        val url = requestUrl.toHttpUrlOrNull() ?: throw HttpDataSource.HttpDataSourceException("Malformed URL", dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)

        val builder = Request.Builder()

        builder.url(url)
        // Asks an ICY server to interleave metadata blocks into the audio stream.
        builder.addHeader("icy-metadata", "1")

        // There is no HTTP client available to execute the request.
        throw NullPointerException()
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        try {
            // Pending skip bytes are consumed before any data reaches the caller, so returned
            // bytes start at the requested position.
            skipInternal()
            return readInternal(buffer, offset, readLength)
        } catch (e: IOException) {
            // Every IOException surfaces as a read-type HttpDataSourceException; dataSpec must
            // already be set by open.
            throw HttpDataSource.HttpDataSourceException(e, Objects.requireNonNull(dataSpec!!), PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSource.HttpDataSourceException.TYPE_READ)
        }
    }

    override fun close() {
        // Only the first close after an open acts; further calls do nothing, so transferEnded
        // fires once per transfer.
        if (opened) {
            opened = false
            transferEnded()
            response?.let { resp ->
                resp.body?.close()
                response = null
            }
            responseByteStream = null
        }
    }

    /**
     * Skips any bytes that need skipping. Else does nothing.
     *
     * @throws IOException If an error occurs skipping the data.
     */
    @Throws(IOException::class)
    private fun skipInternal() {
        if (bytesSkipped == 0L) {
            return
        }
        while (bytesSkipped != 0L) {
            val toSkip = min(0L - bytesSkipped, SKIP_BUFFER.size.toLong()).toInt()
            val read: Int = responseByteStream!!.read(SKIP_BUFFER, 0, toSkip)

            // Checked after each blocking read so a cancelled thread stops the skip loop with
            // InterruptedIOException.
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedIOException()
            }

            // Input ending before the skip completes is an error.
            if (read == C.RESULT_END_OF_INPUT) {
                throw EOFException()
            }
            bytesSkipped += read.toLong()
            // Skipped bytes still count as transferred for listeners.
            bytesTransferred(read)
        }
    }

    /**
     * Reads up to `length` bytes of data and stores them into `buffer`, starting at index
     * `offset`.
     *
     *
     * This method blocks until at least one byte of data can be read, the end of the opened range is
     * detected, or an exception is thrown.
     *
     * @param buffer The buffer into which the read data should be stored.
     * @param offset The start offset into `buffer` at which data should be written.
     * @param readLength The maximum number of bytes to read.
     * @return The number of bytes read.
     * @throws IOException If an error occurs reading from the input.
     */
    @Throws(IOException::class)
    private fun readInternal(buffer: ByteArray?, offset: Int, readLength: Int): Int {
        var readLength = readLength
        // A zero-length request returns 0 without touching the stream.
        if (readLength == 0) {
            return 0
        }
        // A live stream's requested length is unset, so nothing limits the read but the stream's end.
        val bytesRemaining: Long = if (dataSpec!!.length == C.LENGTH_UNSET.toLong()) Long.MAX_VALUE else dataSpec!!.length - bytesRead
        if (bytesRemaining == 0L) {
            return C.RESULT_END_OF_INPUT
        }

        readLength = min(readLength.toLong(), bytesRemaining).toInt()
        val read: Int = responseByteStream!!.read(buffer, offset, readLength)
        if (read == C.RESULT_END_OF_INPUT) {
            if (dataSpec!!.length != C.LENGTH_UNSET.toLong()) {
                throw EOFException()
            }
            return C.RESULT_END_OF_INPUT
        }

        bytesRead += read.toLong()
        bytesTransferred(read)
        return read
    }

    companion object {
        /**
         * Shared scratch space for skipping; its contents are never read, and 4096 caps the size
         * of each skip read.
         */
        private val SKIP_BUFFER = ByteArray(4096)
    }
}
