/*
 * Implementers supply a request builder with headers and a retried response, each taken from an
 * OkHttp interceptor chain.
 */
package com.gartetra.common.api

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

interface ServiceListener {

    fun addHeadersToCall(chain: Interceptor.Chain): Request.Builder

    fun retryUnauthorizedCall(chain: Interceptor.Chain): Response

}
