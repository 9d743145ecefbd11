/*
 * Unwraps the branding info held by a nullable wrapper, for use as an RxJava mapping step.
 */
package online.lanvavex.app.presentation.activity

import io.reactivex.functions.Function
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.utils.NullableWrapper

internal object BrandingInfoUnwrapper : Function<NullableWrapper<BrandingInfo>, BrandingInfo> {

    /**
     * The !! throws a NullPointerException on an empty wrapper, so filter out null values before
     * this runs.
     */
    override fun apply(it: NullableWrapper<BrandingInfo>) = it.value!!
}
