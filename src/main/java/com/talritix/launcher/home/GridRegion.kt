package com.talritix.launcher.home

/** A grid-space rectangle: top-left cell at [col], [row]; [columns] wide × [rows] tall. */
data class GridRegion(val col: Int, val row: Int, val columns: Int, val rows: Int)
