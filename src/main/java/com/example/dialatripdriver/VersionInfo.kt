/*
 * Holds this build's version name, which VersionCheckApi compares with backend releases.
 */
package com.example.dialatripdriver

object VersionInfo {
    const val VERSION_NAME = "1.5.2"
}
