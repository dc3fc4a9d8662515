/*
 * A packageName primary key allows at most one category override per package.
 */
package com.talritix.launcher.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "category_overrides")
data class CategoryOverrideEntity(
    @PrimaryKey val packageName: String,
    val category: String,
)
