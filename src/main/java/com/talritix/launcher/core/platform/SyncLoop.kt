package com.talritix.launcher.core.platform

import android.util.Log

// Syncs the last known app list, repeating while new requests marked the source dirty during a pass.
private suspend fun syncLoop(source: IosIconSource, force: Boolean) {
    var passForce = force
    while (true) {
        // Cleared before the pass, so a request marking it dirty mid-pass triggers another pass.
        source.dirty = false
        runCatching { source.sync(source.lastApps, passForce) }
            .onFailure { Log.w("IosIconSource", "sync failed", it) }
        // Only the first pass is forced.
        passForce = false
        if (!source.dirty) break
    }
}
