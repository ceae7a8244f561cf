/*
 * Hands out one cached DataStore per file path, so calls with any Context that shares a filesDir
 * reuse one instance.
 */
package app.health2

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/** The app's one preferences DataStore, in its files dir. DataStore allows one instance per file. */
object DataStoreProvider {
  private val stores = HashMap<String, DataStore<Preferences>>()

  /**
   * Synchronized so that two threads cannot both miss the cache and create two stores for the
   * file.
   */
  @Synchronized
  fun get(context: Context): DataStore<Preferences> {
    val file = File(context.filesDir, "datastore/app.preferences_pb")
    return stores.getOrPut(file.path) { PreferenceDataStoreFactory.create { file } }
  }
}
