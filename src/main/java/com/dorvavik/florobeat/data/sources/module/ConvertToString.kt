@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.dorvavik.florobeat.data.sources.module

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

/**
 * Converts a value returned by the engine to a [String] using the engine's type converters.
 */
class ConvertToString(private val js: QuickJs) : (Any) -> String? {
    override fun invoke(item: Any): String? {
        // The source type is read from the runtime value, so conversion follows the item's
        // concrete type.
        return js.typeConverters.convert<Any, String>(
            item,
            typeOfInstance(js.typeConverters, item),
            typeOf<String>()
        )
    }
}
