package com.melsavex.beartsumego.helper

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtility {

    companion object {
        /**
         * True when the device has an active network that is connected.
         */
        @Suppress("DEPRECATION")
        fun isConnectedToNetwork(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
