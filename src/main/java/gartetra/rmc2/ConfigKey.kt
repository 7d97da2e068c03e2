/*
 * Enum names serve as the string keys for configuration value lookups.
 */
package gartetra.rmc2

enum class ConfigKey {
    Channels,
    Genres,
    MoodsWindows,
    ApplicationAppStoreURL,
    iTunesApiUrl,
    SharingMessage
}
