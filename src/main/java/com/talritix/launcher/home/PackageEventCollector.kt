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
            is PackageEvent.Removed -> repository.mutex.withLock {
                // The slash stops a package whose name only starts with this one from matching; %
                // matches the rest of the app key.
                repository.dao.deleteByPackage("${value.packageName}/%")
                repository.cleanupEmptyFolders()
            }
            is PackageEvent.Added -> {
                val p = repository.prefs.prefs.first()
                // Keys already on home, so apps from this event that are already placed are not
                // appended again.
                val existing = repository.dao.all().map { it.appKey }.toSet()
                if (!p.newAppsToHome) Unit
                else repository.mutex.withLock {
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
