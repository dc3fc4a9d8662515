/*
 * Builds a fixed set of single-colour vector icons as properties of one singleton, each from SVG
 * path strings passed to the private symbol helper. Each property is initialized when IosSymbols
 * is first accessed, so every path string is parsed once then, not on each draw. symbol turns up
 * to two path strings into the layers of one ImageVector: a filled shape underneath and a stroked
 * outline on top. Callers refer to the property name; the first string argument only becomes the
 * vector's internal name.
 */
package com.talritix.launcher.design.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * SF Symbols approximations built from SVG path data via [PathParser]
 * (pure Compose `ImageVector`, no android.graphics dependency).
 *
 * Every layer is painted with SolidColor(Color.Black); each usage site
 * selects its own tint via Icon(tint=...). All symbols use a 24dp size
 * on a 24-unit viewport.
 */
object IosSymbols {

    // Fill layer is drawn first with even-odd rule, then the line layer is
    // stroked at 1.8 with round caps and joins. Empty strings skip a layer.
    private fun symbol(name: String, line: String = "", fill: String = ""): ImageVector {
        // The viewport matches the default size, so one path unit equals 1dp at 24dp, and scaling
        // the icon scales the geometry and stroke together.
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Fill is added before the stroke so the outline paints over it. With even-odd filling,
        // each nested subpath toggles between filled and empty, which is how cut-outs are made.
        if (fill.isNotEmpty()) {
            // A new PathParser parses each layer's string into the node list that addPath takes.
            builder.addPath(
                pathData = PathParser().parsePathString(fill).toNodes(),
                fill = SolidColor(Color.Black),
                pathFillType = PathFillType.EvenOdd,
            )
        }
        // The 1.8 stroke width is in viewport units, so at 48dp it renders as 3.6dp.
        if (line.isNotEmpty()) {
            builder.addPath(
                pathData = PathParser().parsePathString(line).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        // The resulting ImageVector is built once and the same instance is reused wherever the
        // property is read.
        return builder.build()
    }

    /**
     * Two 16-unit strokes cross at the centre (12,12), leaving a 4-unit margin on every side.
     */
    val add: ImageVector = symbol(
        "plus",
        line = "M12 4v16M4 12h16",
    )

    /**
     * The lens is a circle with radius 7.5 centred at (10.5,10.5), drawn as two half arcs from
     * x=18 to x=3 and back. The handle runs from (16.5,16.5) to (21,21).
     */
    val search: ImageVector = symbol(
        "magnifyingglass",
        line = "M16.5 16.5 21 21M18 10.5a7.5 7.5 0 1 1-15 0 7.5 7.5 0 0 1 15 0",
    )

    /**
     * Runs from (15,4) in to (7,12) and back out to (15,20). The right chevron mirrors this about
     * x=12.
     */
    val chevronLeft: ImageVector = symbol("chevron.left", line = "M15 4 7 12l8 8")
    val chevronRight: ImageVector = symbol("chevron.right", line = "M9 4l8 8-8 8")

    /**
     * Three concentric arcs with radii 15.5, 10 and 4.8 sit above a filled dot of radius 1.4 at
     * (12,18.5).
     */
    val wifi: ImageVector = symbol(
        "wifi",
        line =
            "M2 8a15.5 15.5 0 0 1 20 0M5.5 11.5a10 10 0 0 1 13 0M9 15a4.8 4.8 0 0 1 6 0",
        fill = "M13.4 18.5a1.4 1.4 0 1 1-2.8 0 1.4 1.4 0 0 1 2.8 0",
    )

    val signalCellularAlt: ImageVector = symbol(
        "antenna.radiowaves",
        line =
            "M12 11v10M8 18h8M5.5 4.5a10 10 0 0 0 0 13M18.5 4.5a10 10 0 0 1 0 13M8.5 7.5a5.5 5.5 0 0 0 0 7M15.5 7.5a5.5 5.5 0 0 1 0 7",
        fill = "M13.5 11a1.5 1.5 0 1 1-3 0 1.5 1.5 0 0 1 3 0",
    )

    val bluetooth: ImageVector = symbol("bluetooth", line = "M7 7l10 10-5 5V2l5 5L7 17")

    val airplanemodeActive: ImageVector = symbol(
        "airplane",
        fill =
            "M10.6 3.5Q12-.5 13.4 3.5l.6 5.2 7 4.3v2l-7.1-2-.2 5 2.8 2v1.7L12 20.5l-4.5 1.2V20l2.8-2-.2-5L3 15v-2l7-4.3z",
    )

    /**
     * Joined strings form one path. Each piece must start with a command letter so numbers from
     * adjacent pieces don't merge.
     */
    val lightMode: ImageVector = symbol(
        "sun.max",
        line =
            "M12 1v2M12 21v2M1 12h2M21 12h2M4.2 4.2l1.5 1.5M18.3 18.3l1.5 1.5" +
                "M4.2 19.8l1.5-1.5M18.3 5.7l1.5-1.5M17 12a5 5 0 1 1-10 0 5 5 0 0 1 10 0",
    )

    /**
     * The speaker body is filled, and the two sound waves are stroked arcs of radius 6 and 10.
     */
    val volumeUp: ImageVector = symbol(
        "speaker.wave.3",
        line = "M16 8a6 6 0 0 1 0 8M19 5a10 10 0 0 1 0 14",
        fill = "M2 9h4l6-5v16l-6-5H2z",
    )

    val musicNote: ImageVector = symbol(
        "music.note",
        fill = "M10 4 21 2v14.5c0 4-7 5-7 1.5 0-2 2.5-3.3 5-3V7L12 8.4v10c0 4-7 5-7 1.5 0-2 2.5-3.3 5-3z",
    )

    val playArrow: ImageVector = symbol(
        "play.fill",
        fill = "M6 3.5Q6 2 7.4 2.9L21 11q1.5 1 0 2L7.4 21.1Q6 22 6 20.5z",
    )

    /**
     * Two 5-by-18 bars with a 4-unit gap between them, x 10 to 14.
     */
    val pause: ImageVector = symbol("pause.fill", fill = "M5 3h5v18H5zM14 3h5v18h-5z")
    val skipNext: ImageVector = symbol("forward.end.fill", fill = "M3 4 17 12 3 20zM18 4h3v16h-3z")
    val skipPrevious: ImageVector = symbol("backward.end.fill", fill = "M21 4 7 12l14 8zM3 4h3v16H3z")

    val doNotDisturbOn: ImageVector = symbol(
        "moon.fill",
        fill = "M18.5 18.8A10 10 0 0 1 7.2 3.1a9.9 9.9 0 1 0 13.7 13.7 9 9 0 0 1-2.4 2z",
    )

    val notifications: ImageVector = symbol(
        "bell",
        line = "M6 8a6 6 0 0 1 12 0v5l2 4H4l2-4zM10 21h4",
    )
    val notificationsOff: ImageVector = symbol(
        "bell.slash",
        line = "M6 7c.6-6 11-6 11 1v5l2 3M4 16h10M10 20q2 2 4 0M3 2l18 20",
    )

    val screenLockRotation: ImageVector = symbol(
        "lock.rotation",
        line = "M7 4a9 9 0 1 1-4 8M3 3v6h6M10 11V9a2 2 0 0 1 4 0v2",
        fill = "M9 11h6v6H9z",
    )

    val flashlightOn: ImageVector = symbol(
        "flashlight",
        line = "M8 8h8M11 12h2",
        fill = "M6 2h12v4l-3 4v11H9V10L6 6zM10.5 12v3h3v-3z",
    )

    val timer: ImageVector = symbol(
        "timer",
        line = "M12 6v6l4 2M9 2h6M12 2v2M18.5 5.5l1.5-1.5M20.5 13a8.5 8.5 0 1 1-17 0 8.5 8.5 0 0 1 17 0",
    )
    val calculate: ImageVector = symbol(
        "calculator",
        line = "M6 2h12q2 0 2 2v16q0 2-2 2H6q-2 0-2-2V4q0-2 2-2zM7 6h10M7 11h2M15 10v2M14 11h2M7 16h2M7 19h2M14 16l2 3M16 16l-2 3",
    )
    /**
     * Even-odd layering: the body counts as one layer (filled), the radius-5 circle as two
     * (empty), and the radius-3.3 circle as three (filled). This leaves a 1.7-unit transparent
     * ring around a solid lens.
     */
    val cameraAlt: ImageVector = symbol(
        "camera.fill",
        fill = "M3 6h4l2-3h6l2 3h4q2 0 2 2v11q0 2-2 2H3q-2 0-2-2V8q0-2 2-2zM17 13a5 5 0 1 0-10 0 5 5 0 0 0 10 0M15.3 13a3.3 3.3 0 1 1-6.6 0 3.3 3.3 0 0 1 6.6 0",
    )
    /**
     * The second piece begins with "-2.7", which continues the previous relative line-to command.
     * Splitting the string there relies on the minus sign to separate the numbers.
     */
    val settings: ImageVector = symbol(
        "gearshape",
        line =
            "M10 2h4l.6 2.3 1.7.8 2.1-1.2 2.7 2.7-1.2 2.1.8 1.7L23 11v3l-2.3.6-.8 1.7 1.2 2.1" +
                "-2.7 2.7-2.1-1.2-1.7.8L14 23h-4l-.6-2.3-1.7-.8-2.1 1.2-2.7-2.7 1.2-2.1-.8-1.7L1 14v-3" +
                "l2.3-.6.8-1.7-1.2-2.1 2.7-2.7 2.1 1.2 1.7-.8zM16 12.5a4 4 0 1 1-8 0 4 4 0 0 1 8 0",
    )

    val nfc: ImageVector = symbol(
        "wave.3.right",
        line = "M5 9a5 5 0 0 1 0 6M9 6a9 9 0 0 1 0 12M13 3a13 13 0 0 1 0 18M17 1a17 17 0 0 1 0 22",
    )

    /**
     * Body spans x 1 to 20 with rounded corners, plus a terminal stroke at x=23. The next three
     * icons reuse this outline exactly.
     */
    val batteryStd: ImageVector = symbol(
        "battery",
        line = "M3 6h15q2 0 2 2v8q0 2-2 2H3q-2 0-2-2V8q0-2 2-2zM23 10v4",
    )

    /**
     * Level bars start at x=4 and are 13, 7 or 3 units wide for full, half and low.
     */
    val batteryFull: ImageVector = symbol(
        "battery.full",
        line = "M3 6h15q2 0 2 2v8q0 2-2 2H3q-2 0-2-2V8q0-2 2-2zM23 10v4",
        fill = "M4 9h13v6H4z",
    )
    val battery3Bar: ImageVector = symbol(
        "battery.half",
        line = "M3 6h15q2 0 2 2v8q0 2-2 2H3q-2 0-2-2V8q0-2 2-2zM23 10v4",
        fill = "M4 9h7v6H4z",
    )
    val battery1Bar: ImageVector = symbol(
        "battery.low",
        line = "M3 6h15q2 0 2 2v8q0 2-2 2H3q-2 0-2-2V8q0-2 2-2zM23 10v4",
        fill = "M4 9h3v6H4z",
    )
    /**
     * The outline is split into two halves with a gap from x 7 to 15, where the filled bolt sits
     * so it is not crossed by the stroke.
     */
    val batteryChargingFull: ImageVector = symbol(
        "battery.charging",
        line = "M7 6H3Q1 6 1 8v8q0 2 2 2h4M15 6h3q2 0 2 2v8q0 2-2 2h-3M23 10v4",
        fill = "M13 2 7 13h4l-1 9 7-12h-5z",
    )

    val bolt: ImageVector = symbol("bolt.fill", fill = "M14 1 4 14h7l-1 9 10-13h-7z")

    val home: ImageVector = symbol("house", line = "M2 11 12 2l10 9M5 9v12h5v-7h4v7h5V9")
    /**
     * A 3-by-3 grid of 4-unit squares at offsets 3, 10 and 17. The concatenation only splits a
     * long literal.
     */
    val apps: ImageVector = symbol(
        "square.grid.3x3",
        fill =
            "M3 3h4v4H3zM10 3h4v4h-4zM17 3h4v4h-4zM3 10h4v4H3zM10 10h4v4h-4zM17 10h4v4h-4zM3 17h4v4H3zM10 17h4v4h-4z" +
                "M17 17h4v4h-4z",
    )

    val gridView: ImageVector = symbol(
        "square.grid.2x2",
        line = "M3 3h7v7H3zM14 3h7v7h-7zM3 14h7v7H3zM14 14h7v7h-7z",
    )
    val widgets: ImageVector = symbol(
        "rectangle.3.group",
        line = "M3 3h18v6H3zM3 13h7v8H3zM14 13h7v8h-7z",
    )
    val tune: ImageVector = symbol(
        "switch.2",
        line =
            "M6 3h12a4 4 0 0 1 0 8H6a4 4 0 0 1 0-8M6 14h12a4 4 0 0 1 0 8H6a4 4 0 0 1 0-8",
        fill = "M9 7a2 2 0 1 1-4 0 2 2 0 0 1 4 0M19 18a2 2 0 1 1-4 0 2 2 0 0 1 4 0",
    )
    val wallpaper: ImageVector = symbol(
        "photo",
        line =
            "M4 3h16q2 0 2 2v14q0 2-2 2H4q-2 0-2-2V5q0-2 2-2M3 17l6-6 4 4 3-3 5 5",
        fill = "M18 7a2 2 0 1 1-4 0 2 2 0 0 1 4 0",
    )
    /**
     * The fill is the right half-disc: a radius-10 arc from (12,2) down to (12,22), closed by a
     * straight edge back up the middle.
     */
    val palette: ImageVector = symbol(
        "circle.lefthalf",
        line = "M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0",
        fill = "M12 2a10 10 0 0 1 0 20z",
    )
    /**
     * The shackle is stroked and the body is a filled rectangle whose quadratic corners round off
     * by 2 units.
     */
    val lock: ImageVector = symbol(
        "lock.fill",
        line = "M7 10V7a5 5 0 0 1 10 0v3",
        fill = "M5 10h14q2 0 2 2v8q0 2-2 2H5q-2 0-2-2v-8q0-2 2-2z",
    )
    val backup: ImageVector = symbol(
        "icloud.and.arrow.up",
        line = "M6 18a5 5 0 1 1 0-10 6 6 0 0 1 12-1 5.5 5.5 0 0 1 .5 11M12 12v10M8.5 15.5 12 12l3.5 3.5",
    )
    val undo: ImageVector = symbol("arrow.uturn.backward", line = "M9 3 3 9l6 6M3 9h11a6 6 0 0 1 0 12h-1")

    // Circle outline with a stem, plus a filled dot.
    val info: ImageVector = symbol(
        "info.circle",
        line = "M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0M12 11v6",
        fill = "M13 7a1 1 0 1 1-2 0 1 1 0 0 1 2 0",
    )

    val edit: ImageVector = symbol(
        "square.and.pencil",
        line = "M13 3H5Q3 3 3 5v14q0 2 2 2h14q2 0 2-2v-8M9 15l1-4L19 2l3 3-9 9z",
    )

    val driveFileRenameOutline: ImageVector = symbol(
        "pencil",
        line = "M3 21l1-5L17 3q1-1 2 0l2 2q1 1 0 2L8 20zM15 5l4 4",
    )

    val delete: ImageVector = symbol("trash", line = "M3 6h18M9 6V3h6v3M5 6l1 15h12l1-15M10 10v7M14 10v7")

    val removeCircleOutline: ImageVector = symbol("minus.circle", line = "M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0M7 12h10")

    /**
     * Two corner brackets with diagonal strokes toward the centre, at opposite corners.
     */
    val aspectRatio: ImageVector = symbol("arrow.up.left.and.down.right", line = "M9 3H3v6M3 3l7 7M15 21h6v-6M21 21l-7-7")

    /**
     * The outer circle is crossed by three horizontal lines and two curved meridians that bow out
     * to x=7.5 and x=16.5 at mid-height.
     */
    val language: ImageVector = symbol(
        "globe",
        line = "M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0M2 12h20M4 6h16M4 18h16M12 2c-6 6-6 14 0 20M12 2c6 6 6 14 0 20",
    )
}
