/*
 * Passes BrowseActivity's permission check and request straight to the activity's own API 23
 * methods.
 */
package ru.welleza.player

object Permissions {
    fun checkPermission(browseActivity: BrowseActivity, permission: String): Int = browseActivity.checkSelfPermission(permission)

    /**
     * The answer arrives in BrowseActivity.onRequestPermissionsResult, which redraws the list.
     */
    fun requestPermissions(browseActivity: BrowseActivity, permissions: Array<String>, requestCode: Int) {
        browseActivity.requestPermissions(permissions, requestCode)
    }
}
