/*
 * Holds at most one value emitted while nobody is subscribed and hands it to the next subscriber,
 * which then gets live values; a second concurrent subscriber receives an IllegalStateException.
 */
package online.lanvavex.app.utils

import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.Observer
import io.reactivex.internal.disposables.EmptyDisposable

class SingleCacheRelay<T : Any> : Relay<T>() {
	private val relay = PublishRelay.create<T>()
	
	var value: T? = null
		private set
	
	override fun accept(value: T) {
		// A pending, undelivered value makes a second accept throw.
		check(this@SingleCacheRelay.value == null)
		if (relay.hasObservers()) {
			relay.accept(value)
		} else {
			this@SingleCacheRelay.value = value
		}
	}
	
	override fun hasObservers() = relay.hasObservers()
	
	override fun subscribeActual(observer: Observer<in T>) {
		if (hasObservers()) {
			EmptyDisposable.error(IllegalStateException("Only a single observer at a time allowed."), observer)
		} else {
			relay.subscribe(observer)
			value?.let {
				value = null
				relay.accept(it)
			}
		}
	}
}
