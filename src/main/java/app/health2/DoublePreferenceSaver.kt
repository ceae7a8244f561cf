/*
 * Stores one Double under a named key in the preferences DataStore obtained from DataStoreProvider
 * for the holder's context.
 */
package app.health2

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

class DoublePreferenceSaver(private val key: String, private val owner: ContextHolder, private val value: Double) {
  internal suspend fun save() {
    val key = doublePreferencesKey(this.key)
    val context = this.owner.context
    val data = DataStoreProvider.get(context)
    // edit suspends until the change is written and replaces any earlier value under that key.
    data.edit { preferences -> preferences[key] = this.value }
  }
}
