/*
 * Three viewport values, Cover, Inner and Tabletop, with no behaviour attached.
 */
package com.talritix.launcher.foldable.layout

enum class HomeViewport {
    Cover,
    Inner,
    Tabletop,
}
