package com.dorvavik.florobeat.ui.screens

internal object TypeaheadItemContentType : Function1<Any, Any?> {

    /**
     * Every item gets the same null content type, whatever is passed in.
     */
    override operator fun invoke(any: Any) = null
}
