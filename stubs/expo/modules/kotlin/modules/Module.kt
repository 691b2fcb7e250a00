/*
 * Stand-in for Expo's native module API: a module names itself and its functions in a
 * definition, and the caller (here the start's JS stand-in and the tests) calls them by name.
 */
package expo.modules.kotlin.modules

import android.content.Context

/** What the app gives its modules; reactContext is null before React has started. */
class AppContext(val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, (List<Any?>) -> Any?>) {
  /** Calls the function [name] with [args], as the JS side would. */
  fun call(name: String, vararg args: Any?): Any? =
    (functions[name] ?: throw IllegalArgumentException("no function $name"))(args.toList())
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A> Function(name: String, body: (A) -> Any?) {
    functions[name] = { body(it[0] as A) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A, B, C> Function(name: String, body: (A, B, C) -> Any?) {
    functions[name] = { body(it[0] as A, it[1] as B, it[2] as C) }
  }

  fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
