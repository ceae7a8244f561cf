@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.health2

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

/**
 * Mode 4 reads key as a suspend predicate, which acts as a take-while. Modes 0 to 3 read key as a
 * preferences key.
 */
class SwitchingFlowCollector(private val delegate: FlowCollector<Any?>, private val key: Any?, private val mode: Int) : FlowCollector<Any?> {
  constructor(key: Any?, delegate: FlowCollector<Any?>): this(delegate, key, 4)

  override suspend fun emit(value: Any?) {
    when(mode) {
      // Forward the value stored under the key in each preferences snapshot
      0, 1, 2, 3 -> this.delegate.emit((value as Preferences)[this.key as Preferences.Key<Any?>])
      else -> {
        // Forward values while the predicate holds, then abort the flow
        if((this.key as suspend (Any?) -> Boolean).invoke(value)) {
          this.delegate.emit(value)
        } else {
          // The abort carries this collector as owner, so the operator that started collection can
          // recognise its own stop.
          throw AbortFlowException(this)
        }
      }
    }
  }
}
