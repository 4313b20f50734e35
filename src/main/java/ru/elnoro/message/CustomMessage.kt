/*
 * Builds and shows an AlertDialog in one call. The constructor takes the texts, the icon and an
 * optional handler, and show() returns the dialog it displays.
 */
package ru.elnoro.message

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * A message dialog with an icon, a title and a text. With onPositiveButtonClick it asks: the
 * positive button runs the handler, and a cancel button is added while the dialog is cancelable.
 * android.app.AlertDialog is used so that a service's context can show it too.
 */
class CustomMessage(
    private val context: Context,
    private val iconId: Int,
    private val title: String,
    private val message: String,
    private val positiveButtonTextId: Int = android.R.string.ok,
    private val onPositiveButtonClick: ((DialogInterface, Int) -> Unit)? = null,
    private val isCancelable: Boolean = true
) {
    fun show(): AlertDialog {
        val builder = AlertDialog.Builder(context)
            .setIcon(iconId)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(isCancelable)
            .setPositiveButton(positiveButtonTextId, onPositiveButtonClick)

        // A non-cancelable dialog gets no cancel button. Its positive button is then the only way
        // to close it, since setCancelable(false) also blocks back presses and taps outside.
        if (onPositiveButtonClick != null && isCancelable)
            builder.setNegativeButton(android.R.string.cancel, null)

        return builder.show()
    }
}
