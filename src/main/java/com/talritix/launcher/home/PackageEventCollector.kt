package com.talritix.launcher.home

import com.talritix.launcher.core.platform.PackageEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

/** Collector that reacts to package add/remove/change events. */
internal class PackageEventCollector(
    private val repository: HomeRepository,
) : FlowCollector<PackageEvent> {
    override suspend fun emit(value: PackageEvent) {
        when (value) {
            // Handled as a change: only entries whose app key left the app list go, so the
            // package's copy in another profile stays.
            is PackageEvent.Removed -> emit(PackageEvent.Changed(value.packageName))
            is PackageEvent.Added -> {
                val p = repository.prefs.prefs.first()
                if (!p.newAppsToHome) Unit
                else repository.mutex.withLock {
                    // Keys already on home, read under the lock, so apps from this event that are
                    // already placed are not appended again.
                    val existing = repository.dao.all().map { it.appKey }.toSet()
                    for (info in value.apps) {
                        if (info.key !in existing) repository.appendToHome(info.key)
                    }
                }
            }
            is PackageEvent.Changed -> repository.mutex.withLock {
                // Remove home entries of this package whose app key no longer exists
                // in the current app list.
                val live = repository.apps.apps.value.map { it.key }.toSet()
                repository.dao.all()
                    .filter {
                        // == true skips items whose appKey is null; the slash keeps prefix-sharing
                        // packages out.
                        it.appKey?.startsWith("${value.packageName}/") == true &&
                            it.appKey !in live
                    }
                    .forEach { repository.dao.deleteById(it.id) }
                // Deleting entries can leave folders empty.
                repository.cleanupEmptyFolders()
            }
        }
    }
}
