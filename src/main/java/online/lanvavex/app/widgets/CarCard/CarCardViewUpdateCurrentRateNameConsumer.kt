/*
 * RxJava error consumer that logs the throwable's message at debug level under the RateLog tag. A
 * null message is logged as "null".
 */
package online.lanvavex.app.widgets.CarCard

import android.util.Log
import io.reactivex.functions.Consumer

internal object CarCardViewUpdateCurrentRateNameConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            Log.d("RateLog", t.message.toString())
        }

    }
