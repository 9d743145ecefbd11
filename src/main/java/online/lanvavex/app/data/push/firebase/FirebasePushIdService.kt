/*
 * Obtains the Firebase instance-ID token as an RxJava Single, which emits the token on the task's
 * success callback and the exception on its failure callback.
 */
package online.lanvavex.app.data.push.firebase

import com.google.firebase.iid.FirebaseInstanceId

import io.reactivex.Single

import online.lanvavex.app.data.push.PushIdService

class FirebasePushIdService: PushIdService {

    override fun getToken(): Single<String> = Single.create<String> { emitter ->
        FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener { emitter.onSuccess(it.token) }
                .addOnFailureListener{ emitter.onError(it) }
    }
}
