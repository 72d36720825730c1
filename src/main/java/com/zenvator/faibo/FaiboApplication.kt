/*
 * Initializes the PNVS SDK when the application process is created.
 */
package com.zenvator.faibo

import android.app.Application

class FaiboApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PnvsSdk.ensureInit(this)
    }
}
