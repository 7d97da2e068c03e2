// Local replacement for the unavailable saschpe ICY extension (saschpe.exoplayer2.ext.icy, not served):
// only the members the app calls, built on OkHttp 3.14.9 and ExoPlayer 2.19.1's DataSource types.
package saschpe.exoplayer2.ext.icy

import com.google.android.exoplayer2.upstream.DataSource
import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * Makes [IcyHttpDataSource]s that share one OkHttp client, user agent and pair of ICY listeners.
 */
class IcyHttpDataSourceFactory private constructor(
    private val callFactory: Call.Factory,
    private val userAgent: String?,
    private val icyHeadersListener: IcyHttpDataSource.IcyHeadersListener?,
    private val icyMetadataListener: IcyHttpDataSource.IcyMetadataListener?
) : DataSource.Factory {

    override fun createDataSource(): IcyHttpDataSource =
        IcyHttpDataSource(callFactory, userAgent, icyHeadersListener, icyMetadataListener)

    class Builder(private val client: OkHttpClient) {
        private var userAgent: String? = null
        private var icyHeadersListener: IcyHttpDataSource.IcyHeadersListener? = null
        private var icyMetadataListener: IcyHttpDataSource.IcyMetadataListener? = null

        fun setUserAgent(userAgent: String): Builder = apply { this.userAgent = userAgent }

        fun setIcyHeadersListener(listener: IcyHttpDataSource.IcyHeadersListener): Builder =
            apply { icyHeadersListener = listener }

        fun setIcyMetadataChangeListener(listener: IcyHttpDataSource.IcyMetadataListener): Builder =
            apply { icyMetadataListener = listener }

        fun build() = IcyHttpDataSourceFactory(client, userAgent, icyHeadersListener, icyMetadataListener)
    }
}
