/*
 * Adapts a callback-style request to an RxJava Single. Each subscription wraps its emitter in a
 * SingleResponseCallback and runs the action with it.
 */
package online.lanvavex.app.data.net

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

internal class CreateSingleOnSubscribe<T>(
  private val action: (RestApi.ResponseCallback<T>) -> Unit
) : SingleOnSubscribe<BackendServiceKt.Result<T>> {

	override fun subscribe(emitter: SingleEmitter<BackendServiceKt.Result<T>>) {
		val responseCallback = SingleResponseCallback(emitter)
		action.invoke(responseCallback)
	}
}
