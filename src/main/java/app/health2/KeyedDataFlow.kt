/*
 * Turns a flow of preference snapshots into a flow of single values: each collection wraps the
 * downstream collector in a SwitchingFlowCollector that carries key and mode.
 */
package app.health2

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The value stored under key in each preferences snapshot of source. */
open class KeyedDataFlow(private val source: Flow<Preferences>, private val key: Preferences.Key<*>, private val mode: Int) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) {
    source.collect(SwitchingFlowCollector(collector, key, mode))
  }
}
