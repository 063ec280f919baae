/*
 * Ignores its argument and returns null for every item.
 */
package com.dorvavik.florobeat.ui.screens

private object LibraryItemsNullKey : Function1<Any?, Void?> {

    override fun invoke(param: Any?): Void? = null
}
