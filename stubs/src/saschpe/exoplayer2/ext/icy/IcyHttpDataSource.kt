// Local replacement for the unavailable saschpe ICY extension (saschpe.exoplayer2.ext.icy, not served):
// only the members the app calls, built on OkHttp 3.14.9 and ExoPlayer 2.19.1's DataSource types.
package saschpe.exoplayer2.ext.icy

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/**
 * An HTTP data source over OkHttp (in the manner of ExoPlayer's OkHttpDataSource) that asks the
 * server for ICY metadata (`Icy-MetaData: 1`), reports the `icy-*` response headers to
 * [IcyHeadersListener] and every metadata block (the length byte times 16 bytes that follow each
 * `icy-metaint` audio bytes) to [IcyMetadataListener].
 *
 * The bytes reach ExoPlayer unmodified and the `icy-metaint` header stays visible: ExoPlayer 2.19's
 * own ICY handling strips the blocks from the audio. This class only reads them on the way through.
 */
class IcyHttpDataSource(
    private val callFactory: Call.Factory,
    private val userAgent: String?,
    private val icyHeadersListener: IcyHeadersListener?,
    private val icyMetadataListener: IcyMetadataListener?
) : BaseDataSource(true) {

    interface IcyHeadersListener {
        fun onIcyHeaders(icyHeaders: IcyHeaders)
    }

    interface IcyMetadataListener {
        fun onIcyMetaData(metadata: IcyMetadata)
    }

    /** The `icy-*` headers of a response; absent ones are null. */
    data class IcyHeaders(
        val name: String?,
        val genre: String?,
        val url: String?,
        val bitRate: Int?,
        val isPublic: Boolean?,
        val metaInt: Int?
    )

    /** One metadata block: its `StreamTitle` and all its `key='value';` pairs. */
    data class IcyMetadata(val streamTitle: String?, val metadata: Map<String, String>)

    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var stream: InputStream? = null
    private var opened = false
    private var bytesToSkip = 0L
    private var bytesToRead = C.LENGTH_UNSET.toLong()
    private var bytesRead = 0L

    // Metadata reader: audio bytes left before the next length byte, and the block being filled.
    private var metaInt = 0
    private var bytesUntilMetadata = 0
    private var metadataBlock: ByteArray? = null
    private var metadataFilled = 0

    override fun getUri(): Uri? = response?.request()?.url()?.toString()?.let { Uri.parse(it) }

    override fun getResponseHeaders(): Map<String, List<String>> =
        response?.headers()?.toMultimap() ?: emptyMap()

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        bytesRead = 0
        transferInitializing(dataSpec)

        val request = Request.Builder().url(dataSpec.uri.toString())
        dataSpec.httpRequestHeaders.forEach { (name, value) -> request.header(name, value) }
        userAgent?.let { request.header("User-Agent", it) }
        request.header("Icy-MetaData", "1")
        // ICY streams are read byte for byte: no transparent gzip.
        request.header("Accept-Encoding", "identity")

        val response = try {
            callFactory.newCall(request.build()).execute()
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        }
        this.response = response
        val body = response.body()!!
        if (!response.isSuccessful) {
            val errorBody = try { body.bytes() } catch (e: IOException) { ByteArray(0) }
            val headers = response.headers().toMultimap()
            closeConnection()
            throw HttpDataSource.InvalidResponseCodeException(
                response.code(), response.message(), null, headers, dataSpec, errorBody)
        }
        stream = body.byteStream()

        val headers = response.headers()
        metaInt = headers.get("icy-metaint")?.toIntOrNull() ?: 0
        bytesUntilMetadata = metaInt
        metadataBlock = null
        if (headers.names().any { it.startsWith("icy-", ignoreCase = true) }) {
            icyHeadersListener?.onIcyHeaders(IcyHeaders(
                headers.get("icy-name"),
                headers.get("icy-genre"),
                headers.get("icy-url"),
                headers.get("icy-br")?.toIntOrNull(),
                headers.get("icy-pub")?.let { it == "1" },
                metaInt.takeIf { it > 0 }))
        }

        // A stream always starts at its beginning: a later position is reached by skipping.
        bytesToSkip = dataSpec.position
        bytesToRead = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            dataSpec.length
        } else {
            val contentLength = body.contentLength()
            if (contentLength != -1L) contentLength - bytesToSkip else C.LENGTH_UNSET.toLong()
        }

        opened = true
        transferStarted(dataSpec)
        try {
            skip()
        } catch (e: IOException) {
            closeConnection()
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        }
        return bytesToRead
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        try {
            skip()
            if (bytesToRead != C.LENGTH_UNSET.toLong() && bytesRead == bytesToRead) {
                return C.RESULT_END_OF_INPUT
            }
            val wanted = if (bytesToRead == C.LENGTH_UNSET.toLong()) length
                         else minOf(length.toLong(), bytesToRead - bytesRead).toInt()
            val read = stream!!.read(buffer, offset, wanted)
            if (read == -1) return C.RESULT_END_OF_INPUT
            readMetadata(buffer, offset, read)
            bytesRead += read
            bytesTransferred(read)
            return read
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, dataSpec!!, HttpDataSource.HttpDataSourceException.TYPE_READ)
        }
    }

    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
            closeConnection()
        }
    }

    private fun skip() {
        val skipBuffer = ByteArray(4096)
        while (bytesToSkip > 0) {
            val read = stream!!.read(skipBuffer, 0, minOf(bytesToSkip, skipBuffer.size.toLong()).toInt())
            if (read == -1) throw IOException("stream ended while skipping to the requested position")
            readMetadata(skipBuffer, 0, read)
            bytesToSkip -= read
            bytesTransferred(read)
        }
    }

    private fun closeConnection() {
        response?.body()?.close()
        response = null
        stream = null
    }

    /** Follows the ICY layout through the bytes passed on, reporting each complete metadata block. */
    private fun readMetadata(buffer: ByteArray, offset: Int, length: Int) {
        if (metaInt <= 0) return
        var i = offset
        val end = offset + length
        while (i < end) {
            val block = metadataBlock
            if (block != null) {
                val n = minOf(end - i, block.size - metadataFilled)
                System.arraycopy(buffer, i, block, metadataFilled, n)
                metadataFilled += n
                i += n
                if (metadataFilled == block.size) {
                    metadataBlock = null
                    bytesUntilMetadata = metaInt
                    reportMetadata(block)
                }
            } else if (bytesUntilMetadata == 0) {
                // The length byte: the block is 16 times as long; 0 means no block this time.
                val size = (buffer[i++].toInt() and 0xFF) * 16
                if (size == 0) {
                    bytesUntilMetadata = metaInt
                } else {
                    metadataBlock = ByteArray(size)
                    metadataFilled = 0
                }
            } else {
                val n = minOf(end - i, bytesUntilMetadata)
                bytesUntilMetadata -= n
                i += n
            }
        }
    }

    private fun reportMetadata(block: ByteArray) {
        var end = block.size
        while (end > 0 && block[end - 1] == 0.toByte()) end--
        val text = try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(block, 0, end)).toString()
        } catch (e: CharacterCodingException) {
            String(block, 0, end, Charsets.ISO_8859_1)
        }
        val metadata = LinkedHashMap<String, String>()
        // key='value'; pairs; a value may hold quotes, so it ends only at "';" before the next key or the end.
        METADATA_PAIR.findAll(text.trim()).forEach { metadata[it.groupValues[1]] = it.groupValues[2] }
        icyMetadataListener?.onIcyMetaData(IcyMetadata(metadata["StreamTitle"], metadata))
    }

    companion object {
        private val METADATA_PAIR = Regex("(\\w+)='(.*?)';(?=\\w+='|$)", RegexOption.DOT_MATCHES_ALL)
    }
}
