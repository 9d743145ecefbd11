/*
 * Keeps an in-memory copy of one Db key in a BehaviorRelay, seeds it from storage, and writes
 * every assignment back.
 */
package online.lanvavex.app.data.local

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import online.lanvavex.app.utils.NullableWrapper

class PaperCache<T : Any>(private val key: String, klass: Class<T>) {
    private val relay = BehaviorRelay.create<NullableWrapper<T>>()

    val observable: Observable<NullableWrapper<T>> = relay

    init {
        Db.readNullable(key, klass).subscribeBy(
                onNext = {
                    if (!relay.hasValue()) {
                        relay.accept(it)
                    }
                }
        )
    }

    var value: T?
        get() = relay.value?.value
        set(o) {
            relay.accept(NullableWrapper(o))
            Db.write(key, o)
        }
}
