/*
 * Maps the app's permission codes to Android permission names, checks them, and sorts a request's
 * result into granted or denied codes.
 */
package ru.elnoro.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

/**
 * Runtime permissions by code. Code 4 is the location permission.
 */
class Permissions(private val context: Context, private val codes: Array<Int>? = null) {
    /**
     * Requires codes, and every code must be in ANDROID_NAMES; getValue throws
     * NoSuchElementException for any other.
     */
    fun androidNames(): Array<String> = codes!!.map { ANDROID_NAMES.getValue(it) }.toTypedArray()

    /**
     * One flag per code, in the codes' order; null when built without codes.
     */
    fun isGranted(): Array<Boolean>? = codes?.map {
        ContextCompat.checkSelfPermission(context, ANDROID_NAMES.getValue(it)) ==
            PackageManager.PERMISSION_GRANTED
    }?.toTypedArray()

    /**
     * Grants come by position next to codes. granted gets the codes when every one was granted,
     * else denied gets those that were not, a missing grant counting as denied.
     */
    fun onRequestResult(codes: Array<Int>?, grants: BooleanArray, granted: (Array<Int>) -> Unit,
        denied: (Array<Int>) -> Unit) {
        // Codes [4] with grants [true] leave no denied codes, so granted gets [4]. Grants [] give
        // [4] to denied. !! requires codes.
        val deniedCodes = codes!!.filterIndexed { index, _ -> !grants.getOrElse(index) { false } }

        if (deniedCodes.isEmpty()) granted(codes) else denied(deniedCodes.toTypedArray())
    }

    companion object {
        private val ANDROID_NAMES = mapOf(4 to Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
