/*
 * RxJava filter over image picker responses. It passes only responses whose result code equals
 * Activity.RESULT_OK and drops any other code, such as RESULT_CANCELED.
 */
package online.lanvavex.app.presentation.activity

import android.app.Activity.RESULT_OK
import com.miguelbcr.ui.rx_paparazzo2.entities.FileData
import com.miguelbcr.ui.rx_paparazzo2.entities.Response
import io.reactivex.functions.Predicate

internal object SuccessfulResponsePredicate : Predicate<Response<RegistrationActivity, FileData>> {

    override fun test(it: Response<RegistrationActivity, FileData>) = it.resultCode() == RESULT_OK
}
