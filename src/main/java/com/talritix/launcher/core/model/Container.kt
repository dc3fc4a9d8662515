package com.talritix.launcher.core.model

/** Where a [HomeItem] lives. */
enum class Container { Home, Dock, Folder }
