/*
 * Passes a name and a value to ContextHolder.writePair, and the kind field never changes which
 * path runs.
 */
package app.health2

class StringPairWriter(private val owner: ContextHolder, private val name: String, private val value: String, private val kind: Int) {
  internal suspend fun write() {
    when(this.kind) {
      else -> ContextHolder.writePair(this.owner, this.name, this.value)
    }
  }
}
