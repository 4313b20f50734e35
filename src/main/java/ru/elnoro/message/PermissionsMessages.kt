/*
 * Builds the two permission dialogs on CustomMessage and names the codes through string resources.
 * The needed message passes the codes on to its callback; the denied message only reports them.
 */
package ru.elnoro.message

import android.content.Context

/**
 * Names of the permission codes of ru.elnoro.permissions.Permissions, joined for a message.
 */
private fun permissionNames(context: Context, codes: Array<Int>) =
    codes.joinToString(", ") { context.getString(mapOf(4 to R.string.pn_location).getValue(it)) }

/**
 * Tells which permissions work needs; its button hands the codes to callback, which asks for them.
 */
class PermissionsNeededMessage(
    private val context: Context,
    private val codes: Array<Int>,
    private val callback: (Array<Int>) -> Unit
) {
    /**
     * The dialog is cancelled before callback runs, so it is closed when the permission request
     * starts. permissionNames throws NoSuchElementException for any code other than 4.
     */
    fun show() = CustomMessage(context, android.R.drawable.ic_dialog_info,
        context.getString(R.string.mt_attention),
        context.getString(R.string.msg_permissions_needed, permissionNames(context, codes)),
        onPositiveButtonClick = { dialogInterface, _ ->
            dialogInterface.cancel()
            callback(codes)
        }).show()
}

/**
 * Tells which permissions were denied.
 */
class PermissionsDeniedMessage(private val context: Context, private val codes: Array<Int>) {
    fun show() = CustomMessage(context, android.R.drawable.ic_dialog_alert,
        context.getString(R.string.mt_attention),
        context.getString(R.string.msg_permissions_denied, permissionNames(context, codes))).show()
}
