/*
 * Converts any value to Unit through the QuickJs instance's type converters, reading the source
 * type from the value itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.dorvavik.florobeat.data.sources.module

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class PreludeUnitConverter(private val js: QuickJs) :
    (Any) -> Any? by { it -> js.typeConverters.convert(it, typeOfInstance(js.typeConverters, it), typeOf<Unit>()) }
