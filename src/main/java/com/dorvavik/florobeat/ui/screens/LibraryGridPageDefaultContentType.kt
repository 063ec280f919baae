/*
 * Maps every item, whatever it is, to a null content type.
 */
package com.dorvavik.florobeat.ui.screens

internal object LibraryGridPageDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
