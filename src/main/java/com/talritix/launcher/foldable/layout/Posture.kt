package com.talritix.launcher.foldable.layout

/** Foldable posture derived from [androidx.window] FoldingFeature. */
enum class Posture {
    /**
     * Flat covers windows with no fold and folds that are not half-opened.
     */
    Flat,
    Tabletop,
    Book,
}
