package com.talritix.launcher.core.platform

/**
 * Fondo descargable. El id identifica el fondo; file es el nombre del archivo
 * en el CDN, del que [url] compone la dirección de descarga.
 */
data class DownloadWallpaper(val id: String, val title: String, val file: String) {
    /**
     * file is a base name; ".png" is appended, so it must not include the extension.
     */
    val url get() = "https://9to5mac.com/wp-content/uploads/sites/6/2026/06/$file.png"
}
