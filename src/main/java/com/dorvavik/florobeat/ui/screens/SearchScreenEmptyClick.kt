/*
 * Shared click action that does nothing when invoked.
 */
package com.dorvavik.florobeat.ui.screens

private object SearchScreenEmptyClick : Function0<Unit> {

    override fun invoke() {

    }

}
