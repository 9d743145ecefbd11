/*
 * Reports whether Huawei or Google mobile services are usable on the device by asking each
 * vendor's availability singleton with the held Context.
 */
package online.lanvavex.app.data.mobileservices

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.api.ConnectionResult as HmsConnectionResult

class MobileServicesImpl(private val context: Context) : MobileServices {

    override fun isHmsAvailable(): Boolean {
        // Only an exact SUCCESS status counts; any other code, such as missing or outdated
        // services, gives false.
        return HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) ==
                HmsConnectionResult.SUCCESS
    }

    override fun isGmsAvailable(): Boolean {
        // Checked independently of HMS, so both methods may return true.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
    }
}
