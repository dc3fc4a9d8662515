/*
 * Gives Compose the current fold posture as State. The Activity behind LocalContext feeds
 * WindowInfoTracker's layout-info flow, which is mapped to a Posture from the first folding
 * feature. Without an Activity, the state stays Flat.
 */
package com.talritix.launcher.foldable.state

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import com.talritix.launcher.foldable.layout.Posture
import kotlinx.coroutines.flow.map

@Composable
fun rememberPosture(): State<Posture> {
    // A context that is not an Activity yields null here, which leads to the constant Flat state
    // below.
    val activity = LocalContext.current as? Activity
    val flow = remember(activity) {
        activity?.let {
            WindowInfoTracker.getOrCreate(it)
                .windowLayoutInfo(it)
                .map { info ->
                    val fold = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
                    when {
                        fold == null -> Posture.Flat
                        // A half-opened horizontal fold is Tabletop and a half-opened vertical one
                        // is Book. A flat fold is Flat.
                        fold.state == FoldingFeature.State.HALF_OPENED &&
                            fold.orientation == FoldingFeature.Orientation.HORIZONTAL -> Posture.Tabletop
                        fold.state == FoldingFeature.State.HALF_OPENED -> Posture.Book
                        else -> Posture.Flat
                    }
                }
        }
    }
    // The state reads Flat until the flow emits its first layout info.
    return flow?.collectAsState(Posture.Flat) ?: remember {
        mutableStateOf(Posture.Flat)
    }
}
