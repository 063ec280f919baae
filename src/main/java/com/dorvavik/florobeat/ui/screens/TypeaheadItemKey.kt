package com.dorvavik.florobeat.ui.screens

internal object TypeaheadItemKey : Function1<Any, Any?> {

    /**
     * Every item gets the same null key, whatever is passed in.
     */
    override operator fun invoke(any: Any) = null
}
