package ru.welleza.player

object FmtExternalSyntheticApiModelOutline0 {
    /**
     * Thin wrappers around the API 23+ permission calls of BrowseActivity.
     */
    fun checkPermission(browseActivity: BrowseActivity, string: String): Int = browseActivity.checkSelfPermission(string)

    fun requestPermissions(browseActivity: BrowseActivity, array: Array<String>, i: Int) {
        browseActivity.requestPermissions(array, i)
    }
}
