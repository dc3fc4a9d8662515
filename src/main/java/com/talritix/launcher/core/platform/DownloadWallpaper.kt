package com.talritix.launcher.core.platform

/**
 * A downloadable wallpaper. The id identifies the wallpaper; file is the name of the file
 * on the CDN, from which [url] builds the download address.
 */
data class DownloadWallpaper(val id: String, val title: String, val file: String) {
    /**
     * file is a base name; ".png" is appended, so it must not include the extension.
     */
    val url get() = "https://9to5mac.com/wp-content/uploads/sites/6/2026/06/$file.png"
}
