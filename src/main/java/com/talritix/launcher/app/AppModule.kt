/*
 * Builds the single app-wide Room database and hands its DAOs to Hilt injection. The database
 * provider is scoped to the singleton component, so it is built once. The DAO providers are
 * unscoped, so each injection asks that shared database for its DAO again.
 */
package com.talritix.launcher.app

import android.content.Context
import androidx.room.Room
import com.talritix.launcher.core.database.CategoryOverrideDao
import com.talritix.launcher.core.database.IFoldDatabase
import com.talritix.launcher.core.database.ItemDao
import com.talritix.launcher.core.database.LaunchHistoryDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** App-scoped bindings: the Room database and its DAOs. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Scoped to the singleton component, so every DAO below reads from one database instance
     * backed by the file named here.
     */
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): IFoldDatabase =
        Room.databaseBuilder(context, IFoldDatabase::class.java, "ifold.db")
            // A schema change drops and rebuilds the database instead of migrating it.
            .fallbackToDestructiveMigration()
            .build()

    @Provides
    fun itemDao(db: IFoldDatabase): ItemDao = db.items()

    @Provides
    fun launchHistoryDao(db: IFoldDatabase): LaunchHistoryDao = db.launchHistory()

    @Provides
    fun categoryOverrideDao(db: IFoldDatabase): CategoryOverrideDao = db.categoryOverrides()
}
