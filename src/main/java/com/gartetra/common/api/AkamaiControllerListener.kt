/*
 * Interface for an implementer that, on request, returns an optional pair of strings.
 */
package com.gartetra.common.api

interface AkamaiControllerListener {

    fun calledApiFromOauth(): Pair<String, String>?
}
