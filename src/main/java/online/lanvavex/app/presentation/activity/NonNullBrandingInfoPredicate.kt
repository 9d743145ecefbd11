/*
 * RxJava filter that passes only wrappers whose branding info is present, so a later !! unwrap
 * never sees null.
 */
package online.lanvavex.app.presentation.activity

import io.reactivex.functions.Predicate
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.utils.NullableWrapper

internal object NonNullBrandingInfoPredicate : Predicate<NullableWrapper<BrandingInfo>> {

    override fun test(it: NullableWrapper<BrandingInfo>) = it.value != null
}
