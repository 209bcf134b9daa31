// Stand-in for React Native's headless JS tasks (com.facebook.react.jstasks): no JS runs on the
// JVM, so a started task is recorded and stays active.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)

class HeadlessJsTaskContext private constructor() {
  /** Every task started on this React context, in order. */
  val startedTasks = mutableListOf<HeadlessJsTaskConfig>()

  /**
   * Unlike React Native's, this returns no task id and skips the check that throws for a task not
   * allowed in the foreground.
   */
  fun startTask(config: HeadlessJsTaskConfig) {
    startedTasks.add(config)
  }

  fun hasActiveTasks() = startedTasks.isNotEmpty()

  companion object {
    private val contexts = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic
    @Synchronized
    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      contexts.getOrPut(context) { HeadlessJsTaskContext() }
  }
}
