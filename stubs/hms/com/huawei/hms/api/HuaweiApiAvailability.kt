// Stand-in for Huawei Mobile Services' HuaweiApiAvailability, which no registry that this build
// reaches serves. It answers from whether HMS Core's package is installed on the device.
package com.huawei.hms.api

import android.content.Context
import android.content.pm.PackageManager

class HuaweiApiAvailability private constructor() {
    /**
     * 0 (success) when HMS Core is installed, else 1 (service missing).
     */
    fun isHuaweiMobileServicesAvailable(context: Context): Int =
        try {
            // Any installed version counts here, while the real class also reports outdated or
            // disabled HMS Core.
            context.packageManager.getPackageInfo(HMS_CORE_PACKAGE, 0)
            0
        } catch (exception: PackageManager.NameNotFoundException) {
            1
        }

    companion object {
        private const val HMS_CORE_PACKAGE = "com.huawei.hwid"
        private val instance = HuaweiApiAvailability()

        fun getInstance() = instance
    }
}
