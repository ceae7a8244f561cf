/*
 * Checks under Robolectric that values written by the savers and StringPairWriter read back
 * through HealthPermissionRequester from the one shared DataStore.
 */
package app.health2

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {
  private val owner = ContextHolder(RuntimeEnvironment.getApplication())

  /**
   * Runs the reader to completion and returns what it left in holder; the assertions pair kind 0
   * with a boolean, 1 a string, 2 a long and 3 a double.
   */
  private fun read(name: String, kind: Int): Any? = runBlocking {
    val holder = Ref.ObjectRef<Any?>()
    HealthPermissionRequester(name, owner, holder, kind).run()
    holder.element
  }

  @Test
  fun savedValuesReadBackFromTheSameDataStore() = runBlocking {
    StringPreferenceSaver("sync_enabled", owner, true).save()
    LongPreferenceSaver("last_sync", owner, 1_700_000_000_000L).save()
    DoublePreferenceSaver("goal_km", owner, 5.5).save()
    StringPairWriter(owner, "user", "ana", 0).write()

    assertEquals(true, read("sync_enabled", 0))
    assertEquals("ana", read("user", 1))
    assertEquals(1_700_000_000_000L, read("last_sync", 2))
    assertEquals(5.5, read("goal_km", 3))
    // A name never written reads back as null rather than failing.
    assertEquals(null, read("missing", 3))
  }
}
