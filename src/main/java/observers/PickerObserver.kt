/*
 * onChanged passes every delivered value straight to block, unchanged.
 */
package observers

import androidx.lifecycle.Observer

/**
 * An Observer that hands each value to a function.
 */
class PickerObserver<T>(val block: (T) -> Unit) : Observer<T> {

    override fun onChanged(value: T) {
        block(value)
    }
}
