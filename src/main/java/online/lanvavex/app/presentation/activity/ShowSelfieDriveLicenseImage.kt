/*
 * Function object forwarding an activity and Uri to its selfie drive license image display.
 */
package online.lanvavex.app.presentation.activity

import android.net.Uri

internal object ShowSelfieDriveLicenseImage : (RegistrationActivity, Uri) -> Unit by RegistrationActivity::showSelfieDriveLicenseImage
