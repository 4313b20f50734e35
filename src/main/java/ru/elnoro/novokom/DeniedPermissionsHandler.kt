/*
 * Builds a PermissionsDeniedMessage from an array of denied permission codes and shows it using
 * the fragment's context.
 */
package ru.elnoro.novokom

import ru.elnoro.message.PermissionsDeniedMessage

/**
 * Implements (Array<Int>) -> Unit, so it can be passed wherever such a callback is expected.
 */
class DeniedPermissionsHandler(private val fragment: TodosFragment) : (Array<Int>) -> Unit {
    override fun invoke(deniedPermissions: Array<Int>) {
        val ctx = fragment.requireContext()
        val message = PermissionsDeniedMessage(ctx, deniedPermissions)
        message.show()
    }
}
