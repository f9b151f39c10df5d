/*
 * Holds the debug flag, the Application and a nullable, mutable device number.
 */
package com.zenretra.facesdk.config

import android.app.Application

data class FaceSdkConfig(
    val isDebug: Boolean,
    val application: Application
) {
    var deviceNumber: String? = ""
}
