/*
 * Adapts a Kotlin function to an RxJava Consumer by passing each accepted value to it.
 */
package online.lanvavex.app.widgets.CarCard

import io.reactivex.functions.Consumer

class CarCardViewSamConsumer<T>( private val function: (T) -> Unit ) : Consumer<T> {
        override fun accept(t: T) {
            function(t)
        }
    }
