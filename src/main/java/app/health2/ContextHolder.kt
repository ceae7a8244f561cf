/*
 * Wraps a Context so that writers reach the shared DataStore; writePair stores one string under a
 * string key and replaces any earlier value with that name.
 */
package app.health2

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

/** Holds the context whose DataStore the preference classes use. */
class ContextHolder(val context: Context) {
  companion object {
    /** Stores value as a string preference under name. */
    suspend fun writePair(owner: ContextHolder, name: String, value: String) {
      val key = stringPreferencesKey(name)
      DataStoreProvider.get(owner.context).edit { preferences -> preferences[key] = value }
    }
  }
}
