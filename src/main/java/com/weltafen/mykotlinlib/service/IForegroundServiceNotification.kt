/*
 * Declares the shared channel id and the foreground notification contract.
 */
package com.weltafen.mykotlinlib.service

interface IForegroundServiceNotification {

    companion object {
        const val CHANNEL_ID = "foregroundServiceNotification"
    }
    fun init()
    fun startNotification(name: String)
}
