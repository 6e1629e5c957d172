/*
 * Callback pair through which an ad load reports success or failure.
 */
package com.alroro.application.util

interface AdListener {
    fun adLoaded()
    fun adLoadFailed()
}
