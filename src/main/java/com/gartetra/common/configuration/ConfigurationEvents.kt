package com.gartetra.common.configuration

/**
 * Callbacks of the configuration loading. Both run on the ConfigurationManager thread, not on the
 * main thread.
 */
interface ConfigurationEvents {

    /**
     * The saved or local configuration has been read: values can be read from now on.
     */
    fun onConfigurationReadable()

    /**
     * Loading has finished, with or without the remote configuration.
     */
    fun onConfigurationLoadCompleted()
}
