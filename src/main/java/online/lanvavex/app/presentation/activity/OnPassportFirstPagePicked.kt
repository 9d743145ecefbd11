/*
 * Function object that forwards a presenter and picked Uri to the presenter's passport first page
 * handler.
 */
package online.lanvavex.app.presentation.activity

import android.net.Uri
import online.lanvavex.app.presentation.presenter.RegistrationPresenter

internal object OnPassportFirstPagePicked : (RegistrationPresenter, Uri) -> Unit by RegistrationPresenter::onPassportFirstPagePicked
