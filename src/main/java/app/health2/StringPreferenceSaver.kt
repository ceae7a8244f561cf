/*
 * Stores a Boolean flag, not a String, under a named key in the holder's preferences DataStore.
 */
package app.health2

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit

class StringPreferenceSaver(private val key: String, private val owner: ContextHolder, private val enabled: Boolean) {
  internal suspend fun save() {
    // Readers must use a Boolean key with the same name to find this value.
    val key = booleanPreferencesKey(this.key)
    val context = this.owner.context
    val data = DataStoreProvider.get(context)
    data.edit { preferences -> preferences[key] = this.enabled }
  }
}
