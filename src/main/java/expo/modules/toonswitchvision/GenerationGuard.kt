package expo.modules.toonswitchvision

// Aborts work once a newer generation has started.
internal class GenerationGuard(
  private val ticket: Long,
  private val module: DaldaTiaVisionModule
) : () -> Unit {
  /**
   * Throws IllegalStateException with TRANSLATION_CANCELED once the module generation has moved
   * past this ticket.
   */
  override fun invoke() {
    check(ticket == module.generation.get()) { "TRANSLATION_CANCELED" }
  }
}
