package jp.co.zalravia.inshare.skywaymeeting

/** Applies a boolean flag on the main thread. */
class SetBooleanHandler : suspend (kotlinx.coroutines.CoroutineScope, Array<out Any?>) -> Any? {
  override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope, os: Array<out Any?>): Any? {
    // The cast runs before switching to Main, so a bad argument fails on the caller's thread.
    val present = os[0] as Boolean
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { updateBoolean(present) }
  }
}
