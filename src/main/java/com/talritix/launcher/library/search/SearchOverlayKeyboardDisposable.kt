package com.talritix.launcher.library.search

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Hides the software keyboard when the search overlay leaves composition. */
class SearchOverlayKeyboardDisposable(
    private val keyboard: SoftwareKeyboardController?,
) : DisposableEffectResult {
    override fun dispose() {
        keyboard?.hide()
    }
}
