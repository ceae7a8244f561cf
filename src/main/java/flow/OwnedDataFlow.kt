package flow

import androidx.datastore.preferences.core.Preferences
import app.health2.ContextHolder
import app.health2.KeyedDataFlow
import kotlinx.coroutines.flow.Flow

/** The value stored under key in the owner's preferences snapshots. */
class OwnedDataFlow(source: Flow<Preferences>, key: Preferences.Key<*>, val owner: ContextHolder) : KeyedDataFlow(source, key, 3)
