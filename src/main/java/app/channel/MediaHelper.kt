/*
 * Collects stateless helpers for a media app: buffer-size tuning by profile, packing a title with
 * a URI, HEIF box sniffing, byte escaping, little-endian stream I/O, zlib compression, bridges
 * between coroutines, jobs and futures, duration conversion, lenient message formatting and Cast
 * device mapping. readBufferProfile yields one of the three profile names that
 * bufferSizesForProfile understands. packUriAndName and unpackUriAndName form a round trip.
 * readUnsignedLittleEndian builds on readFully, and writeShort builds on writeLittleEndian. An
 * instance acts as a collection factory whose product depends on the type given to the
 * constructor.
 */
package app.channel

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.google.android.gms.cast.CastDevice
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.logging.Level
import java.util.logging.Logger
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Uninterruptibles
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import androidx.concurrent.futures.DirectExecutor
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.ExtractorInput
import androidx.sqlite.SQLiteConnection
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import shared.Provider

/**
 * The type value fixed at construction decides which collection construct returns, so one instance
 * always produces the same kind of collection.
 */
class MediaHelper(val type: Int) : InstanceFactory, Provider {

    companion object {
        var instance: MediaHelper? = null
        var context: Context? = null

        /**
         * Returns the four values in the order player, video buffer, audio buffer, seek, and any
         * unknown profile passes them through unchanged. Example with 10000, 50000, 2000, 3000:
         * "fast" gives 5000, 30000, 1200, 2100, and "stable" gives 16000, 60000, 2000, 4500.
         * Integer division truncates, so odd inputs round down before the floors and caps apply.
         */
        fun bufferSizesForProfile(
            profile: String,
            player: Int,
            videoBuffer: Int,
            audioBuffer: Int,
            seek: Int,
        ): IntArray = when (profile) {
            "fast" -> maxOf(player / 2, 4000).let { newPlayer ->
                intArrayOf(
                    newPlayer,                                    // player: 50 %, min 4000
                    maxOf(videoBuffer * 3 / 5, newPlayer + 5000),     // videoBuffer: 60 %, at least player + 5000
                    maxOf(audioBuffer * 3 / 5, minOf(audioBuffer, 800)),  // audioBuffer: 60 %, at least min(audio, 800)
                    maxOf(seek * 7 / 10, 1500),                   // seek: 70 %, min 1500
                )
            }
            "stable" -> minOf(player * 8 / 5, 30_000).let { newPlayer ->
                intArrayOf(
                    newPlayer,                                              // player: 160 %, max 30000
                    maxOf(minOf(videoBuffer * 2, 60_000), newPlayer + 5000),    // videoBuffer: 200 %, max 60000, at least player + 5000
                    audioBuffer,                                                // audio buffer: invariato
                    minOf(seek * 3 / 2, 6000),                              // seek: 150 %, max 6000
                )
            }
            else -> intArrayOf(player, videoBuffer, audioBuffer, seek)
        }

        /**
         * Example: 1.2 ms becomes 2 ms, while exactly 3 ms stays 3 ms, because adding just under
         * one millisecond only pushes a fractional part over the boundary.
         */
        suspend fun <T> runWithTimeout(timeout: Duration, block: suspend CoroutineScope.() -> T): T {
            // A positive timeout is rounded up to whole milliseconds
            val timeMillis = if (timeout.isPositive()) {
                (timeout + 999_999L.nanoseconds).inWholeMilliseconds
            } else {
                // A zero or negative timeout maps to 0, and withTimeout then throws
                // TimeoutCancellationException without running the block.
                0L
            }
            return withTimeout(timeMillis, block)
        }

        /**
         * Normalises the stored value to "fast", "stable" or "auto". A missing key, any other
         * string, or any exception while reading all yield "auto", so callers never see another
         * value.
         */
        fun readBufferProfile(context: android.content.Context): String {
            return try {
                val prefs = context.getSharedPreferences("FlutterSharedPreferences", android.content.Context.MODE_PRIVATE)
                when (prefs.getString("flutter.buffer_profile", "auto")) {
                    "fast" -> "fast"
                    "stable" -> "stable"
                    else -> "auto"
                }
            } catch (_: Exception) { "auto" }
        }

        fun unpackUriAndName(packedString: String): Pair<String?, Uri?> {
            // Use a regular expression to find the title and URI
            val regex = Regex(":::([\\s\\S]*?)::::::([\\s\\S]*?):::")
            val match = regex.find(packedString)

            if (match != null && match.groupValues.size == 3) {
                val title = match.groupValues[1]
                val uri = Uri.parse(match.groupValues[2])
                // A packed URI without a scheme is dropped, but the title is kept.
                return Pair(title, if (uri?.scheme.isNullOrEmpty()) null else uri)
            }
            // Without the packed markers, a string with a scheme is treated as a URI with no
            // title, and anything else is treated as a title with no URI.
            return Uri.parse(packedString).let {
                if (it?.scheme.isNullOrEmpty()) {
                    Pair(packedString, null)
                } else {
                    Pair(null, it)
                }
            }
        }

        /**
         * No escaping is done, so a filename containing the marker sequence can split differently
         * when unpacked.
         */
        fun packUriAndName(uri: Uri, filename: String): String {
            return ":::$filename::::::$uri:::"
        }

        fun createEmpty(): CompletableJob {
            // Creates a new active job with no parent, so cancelling it affects no other job and
            // it stays active until completed or cancelled.
            return Job(null)
        }

        /**
         * Returns false on a short read or on a box size smaller than its header. When checkForMotionPhoto
         * is false, success is decided by the first box alone.
         */
        fun sniffHeif(input: ExtractorInput, checkForMotionPhoto: Boolean): Boolean {
            // Sixteen bytes are enough for the largest header: a 32-bit size, the type, and an
            // optional 64-bit size.
            val buffer = ParsableByteArray(16)
            var isFirstBox = true
            while (true) {
                // Peeking does not consume input, so each loop step moves only the peek position,
                // one box at a time.
                buffer.reset(8)
                if (!input.peekFully(buffer.data, 0, 8, true)) {
                    return false
                }
                // The size is read as unsigned so that values above Int.MAX_VALUE stay positive.
                var atomSize = buffer.readUnsignedInt()
                val atomType = buffer.readInt()
                var headerSize = 8
                if (atomSize == 1L) {
                    // A 64-bit size follows the box type
                    if (!input.peekFully(buffer.data, 8, 8, true)) {
                        return false
                    }
                    // After the size and the type, the buffer position is 8, so this reads exactly
                    // the 8 bytes just peeked into offset 8.
                    atomSize = buffer.readUnsignedLongToLong()
                    headerSize = 16
                }
                // This also rejects a size of 0, which is below any header size.
                if (atomSize < headerSize) {
                    return false
                }
                // Counts only the payload; the peek position already sits just past the header.
                var atomDataSize = (atomSize - headerSize).toInt()
                if (isFirstBox) {
                    // The first box must be 'ftyp'
                    if (atomType != 1718909296 || atomDataSize < 8) {
                        return false
                    }
                    // Major brand must be 'heic'
                    buffer.reset(4)
                    // With allowEndOfInput false, a short input here throws instead of returning
                    // false.
                    input.peekFully(buffer.data, 0, 4, false)
                    if (buffer.readInt() != 1751476579) {
                        return false
                    }
                    if (checkForMotionPhoto) {
                        // The 4 brand bytes were already peeked, so only the rest of the payload
                        // is skipped to reach the next box header.
                        atomDataSize -= 4
                        input.advancePeekPosition(atomDataSize, false)
                        isFirstBox = false
                        continue
                    }
                } else if (atomType != 1836086884) {  // 'mpvd'
                    // Any box before the matching type is skipped whole, and the loop ends with
                    // false only when a header can no longer be peeked.
                    if (atomDataSize != 0) {
                        input.advancePeekPosition(atomDataSize, false)
                    }
                    continue
                }
                // Reached either for a qualifying first box when motion photos are not checked, or
                // for the first later box of the matching type.
                return true
            }
        }

        fun escapeBytes(input: com.google.crypto.tink.shaded.protobuf.ByteString): String {
            // Produces one escape or printable character per byte, so the builder is sized to the
            // byte count as a lower bound.
            val result = StringBuilder(input.size())
            for (i in 0 until input.size()) {
                when (val b = input.byteAt(i).toInt()) {
                    // Java does not recognize \a or \v, apparently.
                    0x07 -> result.append("\\a")
                    '\b'.code -> result.append("\\b")
                    '\t'.code -> result.append("\\t")
                    '\n'.code -> result.append("\\n")
                    0x0b -> result.append("\\v")
                    '\u000c'.code -> result.append("\\f")
                    '\r'.code -> result.append("\\r")
                    '\"'.code -> result.append("\\\"")
                    '\''.code -> result.append("\\\'")
                    '\\'.code -> result.append("\\\\")
                    else -> {
                        // Only ASCII characters between 0x20 (space) and 0x7e (tilde) are
                        // printable.  Other byte values must be escaped.
                        if (b in 0x20..0x7e) {
                            result.append(b.toChar())
                        } else {
                            result.append('\\')
                            // Writes the byte as three octal digits. The byte is sign-extended by
                            // toInt, but masking keeps only its low bits: 0xC8 arrives as -56 and
                            // still yields digits 3, 1 and 0, giving "\310".
                            result.append((((b ushr 6) and 3) + '0'.code).toChar())
                            result.append((((b ushr 3) and 7) + '0'.code).toChar())
                            result.append(((b and 7) + '0'.code).toChar())
                        }
                    }
                }
            }
            return result.toString()
        }

        /**
         * Forwards every element from the channel to the collector until the channel is closed. If
         * consume is true, the channel is cancelled afterwards, whether emission ended normally or
         * failed.
         */
        suspend fun <E> consumeEach(collector: FlowCollector<E>, receiver: ReceiveChannel<E>, consume: Boolean) {
            var cause: CancellationException? = null
            try {
                for (element in receiver) collector.emit(element)
            } catch (e: Throwable) {
                // A cancellation is passed on as it is. Any other failure is wrapped so that the
                // channel receives a CancellationException carrying the original error, while the
                // original exception is still rethrown to the caller.
                cause = e as? CancellationException
                    ?: CancellationException("Channel was consumed, consumer had failed").also {
                          it.initCause(e)
                      }
                throw e
            } finally {
                if (consume) {
                    // After normal completion, cause is null, so the channel is cancelled without
                    // a cause.
                    receiver.cancel(cause)
                }
            }

        }

        /**
         * Writes `length` least-significant bytes of a `long` to `out`, via successive right-shifts,
         * in little-endian order.
         *
         * @param out Stream to write to.
         * @param value Value to be written.
         * @param length Number of bytes to write.
         * @throws IOException
         */
        @Throws(IOException::class)
        fun writeLittleEndian(out: ByteArrayOutputStream, value: Long, length: Int) {
            val contents = ByteArray(length)
            for (i in 0 until length) {
                // The multiplication binds tighter than the infix shr and "and", so this is (value
                // shr 8i) and 0xFF. Example: 0x1234 with length 2 writes 0x34 then 0x12.
                contents[i] = (value shr i * 8 and 0xFFL).toByte()
            }
            out.write(contents)
        }

        @Throws(IOException::class)
        fun writeShort(out: ByteArrayOutputStream, value: Int) {
            // Only the low 16 bits of value are written; higher bits are discarded.
            writeLittleEndian(out, value.toLong(), 2)
        }

        /**
         * Maps each name to its integer code, the inverse of repeatModeToString; an unknown name
         * or null gives null.
         */
        fun repeatModeFromString(mode: String?): Int? {
            return when (mode) {
                "REPEAT_OFF" -> 0
                "REPEAT_ALL" -> 1
                "REPEAT_SINGLE" -> 2
                "REPEAT_ALL_AND_SHUFFLE" -> 3
                null -> null
                else -> null
            }
        }

        /**
         * Codes 0 to 3 map back to their names; any other code or null gives null.
         */
        fun repeatModeToString(mode: Int?): String? {
            return when (mode) {
                0 -> "REPEAT_OFF"
                1 -> "REPEAT_ALL"
                2 -> "REPEAT_SINGLE"
                3 -> "REPEAT_ALL_AND_SHUFFLE"
                null -> null
                else -> null
            }
        }

        /**
         * Suspends until the future completes and returns its value, throwing the cause of an
         * ExecutionException rather than the wrapper.
         */
        suspend fun awaitFuture(future: ListenableFuture<*>): Any? {
            try {
                if (future.isDone) {
                    // Fast path for a future that has already completed, with no listener or
                    // suspension. A cancelled future throws CancellationException here.
                    return Uninterruptibles.getUninterruptibly(future)
                }
            } catch (e: ExecutionException) {
                throw e.cause!!   // propaga la causa originale
            }
            // The direct executor runs the listener on the thread that completes the future, or at
            // once if it has already completed.
            return suspendCancellableCoroutine<Any?> { cont ->
                future.addListener({
                    // Resumes with the result once the future completes, or with the cause of its
                    // failure; a cancelled future cancels the coroutine.
                    if (future.isCancelled) {
                        cont.cancel()
                    } else {
                        try {
                            cont.resume(Uninterruptibles.getUninterruptibly(future))
                        } catch (e: ExecutionException) {
                            cont.resumeWithException(e.cause!!)
                        }
                    }
                }, DirectExecutor.INSTANCE)
                // Cancelling the coroutine cancels the future without interrupting a running task.
                cont.invokeOnCancellation { future.cancel(false) }
            }
        }

        @Throws(IOException::class)
        fun deflate(input: ByteArray): ByteArray {
            // Uses the fastest compression level, and nowrap false produces zlib output with a
            // header and checksum rather than raw deflate data.
            val deflater = Deflater(Deflater.BEST_SPEED, false)
            val compressed = ByteArrayOutputStream()
            try {
                // Closing the stream through use finishes the compressed data, so the output is
                // complete before toByteArray is called.
                DeflaterOutputStream(compressed, deflater).use { stream -> stream.write(input) }
            } finally {
                // Releases the deflater's native resources even if writing throws.
                deflater.end()
            }
            return compressed.toByteArray()
        }

        fun singletonList(element: Any?): List<Any?> {
            // The returned list is immutable and may hold null.
            return Collections.singletonList(element)
        }

        @Throws(Exception::class)
        fun getChangesCount(connection: SQLiteConnection): Int {
            // SQLite's changes() counts the rows changed by the most recent INSERT, UPDATE or
            // DELETE on this connection, so this must run on the same connection right after that
            // statement.
            connection.prepare("SELECT changes()").use { stmt ->
                stmt.step()
                return stmt.getLong(0).toInt()
            }
        }

        suspend fun invokeBlock(store: DataStore<Preferences>, transform: suspend (MutablePreferences) -> Unit): Any? {
            // DataStore applies the transform atomically and returns the preferences as they are
            // after the edit.
            return store.edit(transform)
        }

        @OptIn(InternalCoroutinesApi::class)
        fun ensureActive(jobContext: CoroutineContext) {
            // A context without a Job is treated as always active. Otherwise, an inactive job
            // causes its own cancellation exception to be thrown.
            jobContext[Job]?.let { if (!it.isActive) throw it.getCancellationException() }
        }

        fun cancelJob(jobContext: CoroutineContext, cause: CancellationException) {
            // Does nothing if the context carries no Job.
            jobContext[Job]?.cancel(cause)
        }

        suspend fun cancelAndJoin(job: Job) {
            // Cancellation only requests a stop, and join suspends until the job and its children
            // have actually completed.
            job.cancel(null)
            job.join()
        }

        fun convertDuration(
            sourceDuration: Double,
            sourceUnit: DurationUnit,
            targetUnit: DurationUnit
        ): Double {
            // TimeUnit.convert truncates, so factor is 0 when the target is coarser. That case divides
            // by the inverse factor instead. For example, 1.5 s to ms gives 1500.0, and 1500 ms to
            // s gives 1.5.
            val factor = targetUnit.toTimeUnit().convert(1, sourceUnit.toTimeUnit())
            // Both factors are whole numbers, so the value is multiplied or divided exactly once;
            // equal units give a factor of 1.
            return if (factor > 0) {
                sourceDuration * factor
            } else {
                sourceDuration / sourceUnit.toTimeUnit().convert(1, targetUnit.toTimeUnit())
            }
        }

        fun convertDurationLong(
            sourceDuration: Long,
            sourceUnit: DurationUnit,
            targetUnit: DurationUnit
        ): Long {
            // Truncates toward zero and saturates at Long.MIN_VALUE or Long.MAX_VALUE on overflow.
            // Example: 1999 ms to seconds gives 1.
            return targetUnit.toTimeUnit().convert(sourceDuration, sourceUnit.toTimeUnit())
        }

        @Throws(IOException::class)
        fun inflateFully(inflaterStream: FileInputStream, compSize: Int, uncompSize: Int): ByteArray {
            // Reads exactly compSize compressed bytes from the stream and expects them to expand
            // to a complete zlib stream of at most uncompSize bytes. A short stream, corrupt data,
            // leftover input or an unfinished stream each end in IllegalStateException.
            val inflater = Inflater()
            try {
                val inflated = ByteArray(uncompSize)
                var totalBytesRemaining = compSize
                var totalBytesInflated = 0
                val buf = ByteArray(2048)

                // The loop also stops if a preset dictionary is required; the checks after the
                // loop then fail, because no dictionary is ever supplied.
                while (!inflater.finished()
                    && !inflater.needsDictionary()
                    && totalBytesRemaining > 0
                ) {

                    // Never reads past the compSize bytes, so data that follows in the stream is
                    // left unread.
                    val bytesRead = inflaterStream.read(buf, 0, minOf(buf.size, totalBytesRemaining))
                    if (bytesRead < 0) {
                        throw IllegalStateException(
                            "Invalid zip data. Stream ended after "
                                    + (compSize - totalBytesRemaining)
                                    + " bytes. "
                                    + "Expected "
                                    + compSize
                                    + " bytes")
                    }
                    inflater.setInput(buf, 0, bytesRead)
                    try {
                        // Each call writes only into the space left in inflated, so output never
                        // exceeds uncompSize.
                        totalBytesInflated +=
                            inflater.inflate(inflated, totalBytesInflated, uncompSize - totalBytesInflated)
                    } catch (e: DataFormatException) {
                        throw IllegalStateException(e.message)
                    }

                    totalBytesRemaining -= bytesRead
                }
                // This happens when the inflater finishes or needs a dictionary before all
                // compressed bytes have been read.
                if (totalBytesRemaining != 0) {
                    throw IllegalStateException(
                        "Didn't read enough bytes during decompression."
                                + " expected="
                                + compSize
                                + " actual="
                                + (compSize - totalBytesRemaining))
                }
                // Throws IllegalStateException if all the input was read but the stream had not
                // yet ended.
                check(inflater.finished()) { "Inflater did not finish" }
                return inflated
            } finally {
                // Frees the inflater's native memory on both success and failure.
                inflater.end()
            }
        }

        @Throws(IOException::class)
        fun copyStream(input: InputStream, output: OutputStream): Long {
            // Copies until end of stream and returns the byte count; neither stream is flushed or
            // closed here.
            val buffer = ByteArray(8192)
            var transferred: Long = 0
            var read = input.read(buffer)
            while (read >= 0) {
                output.write(buffer, 0, read)
                transferred += read.toLong()
                read = input.read(buffer)
            }
            return transferred
        }

        @Throws(IOException::class)
        fun readFully(input: InputStream, numBytes: Int): ByteArray {
            val data = ByteArray(numBytes)
            var bytesRead = 0
            // A single read may return fewer bytes than requested, so the loop continues until
            // numBytes are filled. An early end of stream throws IllegalStateException, and
            // numBytes of 0 returns an empty array without reading.
            while (bytesRead < numBytes) {
                val readCount = input.read(data, bytesRead, numBytes - bytesRead)
                if (readCount < 0) {
                    throw IllegalStateException(
                        "Not enough bytes to read: $numBytes"
                    )
                }
                bytesRead += readCount
            }
            return data
        }

        /**
         * Reads `numBytes` bytes from `input`, least-significant first, and returns its
         * unsigned long value.
         *
         * @param input the input stream
         * @param numBytes number of bytes to read
         * @throws IOException if an I/O error occurs
         */
        @Throws(IOException::class)
        fun readUnsignedLittleEndian(input: InputStream, numBytes: Int): Long {
            val bytes = readFully(input, numBytes)
            var value: Long = 0
            for (i in 0 until numBytes) {
                // Masking with 0xFF stops a sign-extended negative byte from setting the high
                // bits. Example: bytes 0x01, 0x02 give 0x0201, or 513.
                value += ((bytes[i].toLong() and 0xFF) shl (8 * i))
            }
            return value
        }

        fun formatMessage(template: String?, vararg objects: Any?): String {
            // A null template becomes "null". Each argument is converted to a string first, so a
            // failing toString affects only that argument. Example: "a %s b" with 1 and 2 gives "a
            // 1 b [2]", while "%s-%s" with only 1 gives "1-%s".
            val templateText = template.toString()
            val args = arrayOfNulls<Any>(objects.size).apply {
                for (i in objects.indices) {
                    val arg = objects[i]
                    this[i] = if (arg == null) {
                        "null"
                    } else {
                        try {
                            arg.toString()
                        } catch (e: Exception) {
                            // Builds a description from the class name and identity hash without
                            // calling toString again, logs it, and inserts it in angle brackets in
                            // place of the argument.
                            val objectToString = arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                            Logger.getLogger("com.google.common.base.Strings")
                                .log(Level.WARNING, "Exception during lenientFormat for $objectToString", e)
                            "<" + objectToString + " threw " + e.javaClass.name + ">"
                        }
                    }
                }
            }

            // We will need to do a brute force replace.
            val builder = StringBuilder(templateText.length + 16 * args.size)
            var templateStart = 0
            var i = 0
            // Each argument replaces the next "%s" from left to right, and the loop stops early if
            // no placeholder is left.
            while (i < args.size) {
                val placeholderStart = templateText.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(templateText, templateStart, placeholderStart)
                builder.append(args[i++])
                templateStart = placeholderStart + 2
            }
            builder.append(templateText, templateStart, templateText.length)

            // If we run out of placeholders, append the extra args in square braces.
            if (i < args.size) {
                builder.append(" [")
                builder.append(args[i++])
                while (i < args.size) {
                    builder.append(", ")
                    builder.append(args[i++])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        fun castDeviceToMap(device: CastDevice): Map<String, Any?> {
            // Puts the device fields under fixed snake_case keys, so any code that reads the map
            // must use these exact names.
            return mapOf(
                "id" to device.getDeviceId(),
                "name" to device.friendlyName,
                "model_name" to device.modelName,
                "device_version" to device.deviceVersion,
                "is_on_local_network" to device.isOnLocalNetwork,
            )
        }
    }

    override fun construct(): Any {
        // Type 6 yields a LinkedHashSet and every other value a LinkedHashMap; both keep insertion
        // order, and each call returns a new, empty collection.
        return when (type) {
            6 -> LinkedHashSet<Any?>()
            else -> LinkedHashMap<Any?, Any?>()
        }
    }

    fun activity(): Activity {
        throw NullPointerException()
    }
}
