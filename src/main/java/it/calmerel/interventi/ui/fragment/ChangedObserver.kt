/*
 * Adapts a one-argument function into a LiveData Observer and forwards each changed value to it.
 * Equality and hash come from the wrapped function, so two wrappers around the same function
 * compare equal and hash alike.
 */
package it.calmerel.interventi.ui.fragment

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

// Observer wrapping a function; equality/hash are delegated to the wrapped function.
internal class ChangedObserver(private val function: Function1<Any?, Unit>) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Any Observer that is also a FunctionAdapter matches when its delegate is equal, not only
     * instances of this class.
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter &&
            functionDelegate == other.functionDelegate

    override fun hashCode(): Int = functionDelegate.hashCode()

    override fun onChanged(t: Any?) {
        function(t)
    }
}
