/*
 * Stores one Long under a named key in the preferences DataStore obtained from DataStoreProvider
 * for the holder's context.
 */
package app.health2

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

class LongPreferenceSaver(private val key: String, private val owner: ContextHolder, private val value: Long) {
  internal suspend fun save() {
    val key = longPreferencesKey(this.key)
    val context = this.owner.context
    val data = DataStoreProvider.get(context)
    // The write suspends until it is committed and overwrites any value already stored under that
    // key.
    data.edit { preferences -> preferences[key] = this.value }
  }
}
