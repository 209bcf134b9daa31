// Stand-in for Expo modules core (expo.modules.kotlin.modules): a module's definition, and the
// host's side that runs its async functions by name with JavaScript's arguments, as Expo does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  /** Handed in by the host before any function runs. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  private val definitionData by lazy { definition() }

  val name: String
    get() = definitionData.name

  /** Runs the async function [function] as JavaScript's call with [args] would. */
  fun call(function: String, vararg args: Any?): Promise {
    val body = requireNotNull(definitionData.functions[function]) { "No function $function in $name" }
    val promise = Promise()
    try {
      body(args.toList(), promise)
    } catch (e: Throwable) {
      promise.reject(e)
    }
    return promise
  }

  /** The host drops the module. */
  fun destroy() = definitionData.onDestroy()
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
    private set
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var onDestroy: () -> Unit = {}
    private set

  fun Name(name: String) {
    this.name = name
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  // Unlike Expo, which rejects a call whose argument count differs, this ignores any arguments
  // given.
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  // Arguments go through fromJs, which converts numbers only to Long. Expo's converters also make
  // Int or Float from a JavaScript number, where this cast fails.
  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args, promise ->
      if (P0::class == Promise::class) body(promise as P0)
      else promise.resolve(body(fromJs(args[0])))
    }
  }

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = { args, promise ->
      if (P1::class == Promise::class) body(fromJs(args[0]), promise as P1)
      else promise.resolve(body(fromJs(args[0]), fromJs(args[1])))
    }
  }

  /** JavaScript numbers arrive as Double; a Long parameter gets a Long. */
  inline fun <reified T> fromJs(value: Any?): T =
    (if (value is Number && T::class == Long::class) value.toLong() else value) as T
}
