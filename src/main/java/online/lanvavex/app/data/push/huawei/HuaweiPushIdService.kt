/*
 * Supplies the Huawei push token as an RxJava Single, using the app ID read from the AGConnect
 * config and the HCM scope.
 */
package online.lanvavex.app.data.push.huawei

import android.content.Context

import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import online.lanvavex.app.data.push.PushIdService

class HuaweiPushIdService(private val context: Context) : PushIdService {

    /**
     * The token call blocks, so it runs on the IO scheduler, and the result or error is delivered
     * on the main thread.
     */
    override fun getToken(): Single<String> = Single.fromCallable {
            val appID = AGConnectServicesConfig.fromContext(context).getString("client/app_id")
            HmsInstanceId.getInstance(context).getToken(appID, "HCM")
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

}
