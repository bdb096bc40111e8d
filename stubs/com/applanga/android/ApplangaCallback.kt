/*
 * Stand-in for the callback interface of the Applanga localisation SDK, which no public repository
 * serves. See Applanga.kt beside it.
 */
package com.applanga.android

interface ApplangaCallback {
    fun onLocalizeFinished(success: Boolean)
}
