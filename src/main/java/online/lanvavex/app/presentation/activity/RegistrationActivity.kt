/*
 * Drives the sign-up screen as a Moxy MVP view. Form edits, checkbox changes and camera captures
 * become calls on an injected RegistrationPresenter, which keeps the model and calls back through
 * RegistrationView methods to fill the form, mark errors, show progress and dialogs, and move on
 * to the login, map or card screens. Setup starts in onCreate, which subscribes to branding data;
 * each non-null branding value runs onDataLoaded, which wires every listener, sets visibility from
 * resource flags and branding, and only then tells the presenter which agreements to validate.
 * Document photos share one path through PhotoData, an optional instruction overlay and
 * selectPicture. Analytics events go out on field blur, photo capture, agreement taps and on
 * destruction before submission.
 */
package online.lanvavex.app.presentation.activity

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NavUtils
import androidx.core.content.ContextCompat

import com.facebook.appevents.AppEventsLogger
import com.miguelbcr.ui.rx_paparazzo2.RxPaparazzo
import com.yandex.metrica.YandexMetrica

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import java.io.ByteArrayInputStream
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_registration.*

import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.Activities.PasswordLoginActivity
import online.lanvavex.app.Analytics
import online.lanvavex.app.BuildConfig
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.UserData
import online.lanvavex.app.DataModels.brandinginfo.AuthMode
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.R
import online.lanvavex.app.ShowUrlService
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.RegistrationPresenter
import online.lanvavex.app.presentation.view.RegistrationView
import online.lanvavex.app.utils.AttachCardViewDelegate
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.PhoneNumberTextWatcher
import online.lanvavex.app.widgets.DialogAndroidAlert
import online.lanvavex.app.widgets.RoundedProgressDialog

/**
 * Relies on the base class for createDisposable, which holds the branding subscription, and for
 * launchLoading, which close calls.
 */
class RegistrationActivity : BaseLanvavexMvpActivity(), RegistrationView {

    /**
     * Assigned only inside onDataLoaded, so as a lateinit it throws
     * UninitializedPropertyAccessException if read before the first non-null branding value
     * arrives.
     */
    private lateinit var phoneNumberEditText: EditText
    /**
     * Built on first access, which is the subscription made in onCreate.
     */
    private val brandingDataRepository: BrandingDataRepository by lazy { BrandingDataRepositoryProvider() }

    /**
     * Filled by Moxy from providePresenter, so it must not be assigned by hand.
     */
    @InjectPresenter
    lateinit var registrationPresenter: RegistrationPresenter

    @ProvidePresenter
    fun providePresenter() : RegistrationPresenter {
        // The presenter comes from the registration component held by Injector; onStop releases
        // that component only when the activity is finishing. The non-null assertion throws if the
        // component returns null.
        val component = Injector.getInstance().provideRegistrationComponent()
        return component.getRegistrationPresenter()!!
    }

    /**
     * Created on the first showAttachCardProgress call and reused afterwards, so the title,
     * message and button are set up once.
     */
    private var attachCardProgressDialog: RoundedProgressDialog? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        setSupportActionBar(toolbar)
        // The toolbar is registered as the action bar before it may be hidden, so the
        // supportActionBar calls below and the title set in showBrandingSpecificData still have a
        // target either way.
        toolbar.visibility = if (resources.getBoolean(R.bool.showToolbar)) View.VISIBLE else View.GONE
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        // Emissions with a null value are dropped, and the rest are moved to the main thread
        // because onDataLoaded touches views. The subscription is kept in createDisposable.
        // onDataLoaded runs once for every emission that passes the filter.
        brandingDataRepository.getObservable()
            .filter { it.value != null }
            .map { it.value!! }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { brandingInfo -> this@RegistrationActivity.onDataLoaded(RegistrationPresenter.BrandingInfoWrapper(brandingInfo)) })
            .addTo(createDisposable)
    }

    override fun close() {
        // Logs and hands over to launchLoading with this activity as the context.
        KotlinUtils.log("RegistrationActivity.close")
        launchLoading(this)
    }

    /**
     * Order matters here. Fixed presenter values come first, then field watchers, then visibility
     * rules, agreement texts, links and click handlers, and last the validation switches, which
     * read the visibility that every earlier step leaves behind. For example, if links.contractUrl
     * is null, setupLink hides contractAgreeLabelContainer, and the check at the end then calls
     * setNeedValidateContractAgreement(false).
     */
    private fun onDataLoaded(brandingInfoWrapper: RegistrationPresenter.BrandingInfoWrapper) {
        // With is_fio_show set, the presenter gets fixed patronymic and password values before any
        // watcher exists, so these fields count as filled even if the user never touches them;
        // vezuha below does the same for name and surname as well.
        if (resources.getBoolean(R.bool.is_fio_show)) {
            registrationPresenter.onPatronymicChanged("123")
            registrationPresenter.onPasswordChanged("PASSWORD_PLACEHOLDER")
            registrationPresenter.onPasswordConfirmationChanged("PASSWORD_PLACEHOLDER")
        }
        if (resources.getBoolean(R.bool.vezuha)) {
            registrationPresenter.onNameChanged("123")
            registrationPresenter.onSurnameChanged("123")
            registrationPresenter.onPatronymicChanged("123")
            registrationPresenter.onPasswordChanged("PASSWORD_PLACEHOLDER")
            registrationPresenter.onPasswordConfirmationChanged("PASSWORD_PLACEHOLDER")
        }
        surnameInputLayout.editText!!.apply {
            // The event is sent when the field loses focus, not on each keystroke, so one visit to
            // the field logs once.
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    logAction(FocusEditText.SURNNAME)
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {}
                override fun beforeTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {}

                override fun onTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {
                    // Typing clears any error that showInputErrors put on the layout; the guard
                    // avoids resetting an error-free layout on every character.
                    if (surnameInputLayout.isErrorEnabled) {
                        surnameInputLayout.isErrorEnabled = false
                        surnameInputLayout.error = null
                    }
                    // Under vezuha an emptied surname is reported as "123" rather than an empty
                    // string. For example, deleting the last letter sends "123" to
                    // onSurnameChanged.
                    if (sequence.toString().length == 0 && this@RegistrationActivity.resources.getBoolean(R.bool.vezuha)) {
                        registrationPresenter.onSurnameChanged("123")
                    } else {
                        registrationPresenter.onSurnameChanged(sequence.toString())
                    }
                }
            })
        }
        nameInputLayout.editText!!.apply {
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    logAction(FocusEditText.NAME)
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {}
                override fun beforeTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {}

                override fun onTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {
                    if (nameInputLayout.isErrorEnabled) {
                        nameInputLayout.isErrorEnabled = false
                        nameInputLayout.error = null
                    }
                    // Same rule as for surname: with vezuha, an empty name is sent as "123".
                    if (sequence.toString().length == 0 && this@RegistrationActivity.resources.getBoolean(R.bool.vezuha)) {
                        registrationPresenter.onNameChanged("123")
                    } else {
                        registrationPresenter.onNameChanged(sequence.toString())
                    }
                }
            })
        }
        patronymicInputLayout.editText!!.apply {
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    logAction(FocusEditText.PATRONYMIC)
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {}
                override fun beforeTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {}

                // Only forwards the text; showInputErrors never sets an error on the patronymic
                // layout, so there is nothing to clear.
                override fun onTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {
                    registrationPresenter.onPatronymicChanged(sequence.toString())
                }
            })
        }
        emailInputLayout.editText!!.apply {
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    logAction(FocusEditText.EMAIL)
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {}
                override fun beforeTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {}

                override fun onTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {
                    if (emailInputLayout.isErrorEnabled) {
                        emailInputLayout.isErrorEnabled = false
                        emailInputLayout.error = null
                    }
                    registrationPresenter.onEmailChanged(sequence.toString())
                }
            })
        }
        // Kept in a property because both the formatting watcher and the focus listener below work
        // on this same EditText; PhoneNumberTextWatcher reports each change through its
        // ChangeListener with the current editable.
        phoneNumberEditText = phoneInputLayout.editText!!
        phoneNumberEditText.addTextChangedListener(PhoneNumberTextWatcher(phoneNumberEditText,
            object : PhoneNumberTextWatcher.ChangeListener {
                override fun onChange(editable: Editable) {
                    if (phoneInputLayout.isErrorEnabled) {
                        phoneInputLayout.isErrorEnabled = false
                        phoneInputLayout.error = null
                    }
                    registrationPresenter.onPhoneNumberChanged(editable.toString())
                }
            }))
        // On focus gain the cursor jumps to the end, so typing continues after any text already in
        // the field; on focus loss the phone event is logged.
        phoneNumberEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                phoneNumberEditText.setSelection(phoneNumberEditText.text.length)
            } else {
                logAction(FocusEditText.PHONE)
            }
        }
        passwordInputLayout.editText!!.apply {
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    logAction(FocusEditText.PASSWORD)
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {}
                override fun beforeTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {}

                override fun onTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {
                    if (passwordInputLayout.isErrorEnabled) {
                        passwordInputLayout.isErrorEnabled = false
                        passwordInputLayout.error = null
                    }
                    registrationPresenter.onPasswordChanged(sequence.toString())
                }
            })
        }

        passwordConfirmationInputLayout.editText!!.apply {
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    logAction(FocusEditText.PASSWORD_CONFIRM)
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {}
                override fun beforeTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {}

                override fun onTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {
                    if (passwordConfirmationInputLayout.isErrorEnabled) {
                        passwordConfirmationInputLayout.isErrorEnabled = false
                        passwordConfirmationInputLayout.error = null
                    }
                    registrationPresenter.onPasswordConfirmationChanged(sequence.toString())
                }
            })
        }



        // These setText calls run after the watchers are attached, so each one passes through
        // onTextChanged and reaches the presenter. Moved above the listener setup, they would only
        // change the views.
        if (brandingInfoWrapper.isSmsUse) {
            // In SMS mode the fields still need values to pass validation
            passwordConfirmationInputLayout.editText?.setText("123")
            passwordInputLayout.editText?.setText("123")
            if (resources.getBoolean(R.bool.vezuha)) {
                nameInputLayout.editText?.setText("123")
                surnameInputLayout.editText?.setText("123")
                patronymicInputLayout.editText?.setText("123")
            }
        } else {
            // This branch only makes the password fields visible; the isShowPassword check just
            // below decides their final visibility in both branches.
            passwordInputLayout.visibility = View.VISIBLE
            passwordConfirmationInputLayout.visibility = View.VISIBLE
        }
        // Promo input stays only when both the is_show_promo resource and the branding flag are
        // true. For example, is_show_promo true with isShowPromo false hides it. Its watcher is
        // still attached below.
        if(!resources.getBoolean(R.bool.is_show_promo) || !brandingInfoWrapper.isShowPromo){
            promoCodeInputLayout.visibility = View.GONE
        }
        // Final word on password visibility. With isSmsUse true and isShowPassword false the
        // fields are hidden, while the "123" values set above remain in the presenter.
        if (!brandingInfoWrapper.isShowPassword) {
            passwordInputLayout.visibility = View.GONE
            passwordConfirmationInputLayout.visibility = View.GONE
        } else {
            passwordInputLayout.visibility = View.VISIBLE
            passwordConfirmationInputLayout.visibility = View.VISIBLE
        }



        promoCodeInputLayout.editText!!.apply {
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    logAction(FocusEditText.PROMO_CODE)
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {}
                override fun beforeTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {}

                override fun onTextChanged(sequence: CharSequence, i: Int, i2: Int, i3: Int) {
                    if (promoCodeInputLayout.isErrorEnabled) {
                        promoCodeInputLayout.isErrorEnabled = false
                        promoCodeInputLayout.error = null
                    }
                    registrationPresenter.onPromoCodeChanged(sequence.toString())
                }
            })
        }


        // Each toggle clears the error that showInputErrors left on the label, because
        // showInputErrors only sets these errors and never clears them.
        olderThanCheckBox.setOnCheckedChangeListener { _, b ->
            olderThanLabel.error = null
            registrationPresenter.onOlderThanCheckChanged(b)
        }
        drivingExperienceCheckBox.setOnCheckedChangeListener { _, b ->
            drivingExperienceLabel.error = null
            registrationPresenter.onDriveExperienceCheckChanged(b)
        }


        // With is_show_terms off the label is hidden; setupLink below may still replace its click
        // handler or hide it again.
        if(resources.getBoolean(R.bool.is_show_terms)) {
            termOfUseLabel.setOnClickListener {
                ShowUrlService.showUrl(
                    this@RegistrationActivity,
                    Constants.getServerUrl() + "/Content/profile/tpl/profile.terms.html",
                    null
                )
            }
        } else {
            termOfUseLabel.visibility = View.GONE
        }



        // One entry per document slot. The presenter and display callbacks are unbound member
        // references, so selectPicture can apply them to the activity and presenter taken from the
        // camera response instead of capturing them here.
        val photoDatas = listOf(
            PhotoData(
                passportFirstPage,
                passportFirstPageLabel,
                R.string.registration_itentity_front,
                R.drawable.doki_01,
                RegistrationPresenter::onPassportFirstPagePicked,
                RegistrationActivity::showPassportFirstPageImage,
                FocusEditText.PASSPORT_FIRST_PAGE
            ),
            PhotoData(
                passportRegistrationPage,
                passportRegistrationPageLabel,
                R.string.registration_identity_back,
                R.drawable.doki_02,
                RegistrationPresenter::onPassportRegistrationPicked,
                RegistrationActivity::showPassportRegistrationPageImage,
                FocusEditText.PASSPORT_REGISTRATION
            ),
            PhotoData(
                driveLicenseFront,
                driveLicenseFrontLabel,
                R.string.registration_license_front,
                R.drawable.doki_03,
                RegistrationPresenter::onDriveLicenseFrontPicked,
                RegistrationActivity::showDriveLicenseFrontImage,
                FocusEditText.DRIVE_LICENSE
            ),
            PhotoData(
                driveLicenseBack,
                driveLicenseBackLabel,
                R.string.registration_license_back,
                R.drawable.doki_04,
                RegistrationPresenter::onDriveLicenseBackPicked,
                RegistrationActivity::showDriveLicenseBackImage,
                FocusEditText.DRIVE_LICENSE_BACK
            ),
            PhotoData(
                selfieDriveLicense,
                selfieDriveLicenseLabel,
                R.string.registration_selfie,
                R.drawable.doki_05,
                RegistrationPresenter::onSelfieDrivePicked,
                RegistrationActivity::showSelfieDriveLicenseImage,
                FocusEditText.SELFIE_DRIVE_LICENSE
            )
        )
        // Read once; it decides for every photo button whether a tap opens the instruction overlay
        // first or goes straight to the camera.
        val photoInstructionEnable = resources.getBoolean(R.bool.registration_documents_instruction)
        for (photoData in photoDatas) {
            photoData.button.setOnClickListener {
                if (photoInstructionEnable) {
                    showPhotoInstruction(photoData)
                } else {
                    selectPicture(photoData)
                }
            }
        }
        // Sends its analytics event on every toggle, including the programmatic one below when the
        // checked state changes.
        termOfUseCheckBox.setOnCheckedChangeListener { _, b ->
            termOfUseAgreeLabel.error = null
            registrationPresenter.onTermOfUseCheckChanged(b)
            Analytics.event(Analytics.AnalyticsEvent.signup_agreement_checkbox_1, "", 0)
        }
        // Document positions are fixed: index 0 is the terms agreement, 1 the contract and 2
        // personal data. With only one document, only the terms label text is replaced, and the
        // other two keep their layout text and fallback URLs.
        val signUpDocumentses = brandingInfoWrapper.signUpDocuments
        if (signUpDocumentses.isNotEmpty()) {
            val string = SpannableString(signUpDocumentses[0].confirmationString)
            string.setSpan(UnderlineSpan(), 0, string.length, 0)
            termOfUseAgreeLabel.text = string
        }
        // Setting isChecked fires the listener above when the state changes, and the explicit call
        // then reports true even if the box was already checked.
        if (resources.getBoolean(R.bool.is_check_registration)) {
            termOfUseCheckBox.isChecked = true
            registrationPresenter.onTermOfUseCheckChanged(true)
        }
        termOfUseAgreeLabel.setOnClickListener {
            var countryUrl: String
            // Falls back to the eula PDF on the configured server, opened through a document
            // viewer URL, when the branding has no documents.
            countryUrl = if (!signUpDocumentses.isEmpty()) {
                signUpDocumentses[0].url
            } else {
                "http://docs.google.com/gview?embedded=true&url=" + Constants.getServerUrl() + "/Content/docs/pdf/eula.pdf"
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(countryUrl)
            startActivity(intent)
        }
        contractAgreeCheckBox.setOnCheckedChangeListener { _, b ->
            contractAgreeLabel.error = null
            registrationPresenter.onContractAgreeCheckChanged(b)
            Analytics.event(Analytics.AnalyticsEvent.signup_agreement_checkbox_2, "", 0)
        }
        // Unlike the terms box, the contract box is always set explicitly, either way, and the
        // presenter is always told the resulting state.
        if (resources.getBoolean(R.bool.is_check_registration)) {
            contractAgreeCheckBox.isChecked = true
            registrationPresenter.onContractAgreeCheckChanged(true)
        } else {
            contractAgreeCheckBox.isChecked = false
            registrationPresenter.onContractAgreeCheckChanged(false)
        }
        if (signUpDocumentses.size > 1) {
            val string2 = SpannableString(signUpDocumentses[1].confirmationString)
            string2.setSpan(UnderlineSpan(), 0, string2.length, 0)
            contractAgreeLabel.text = string2
        }
        contractAgreeLabel.setOnClickListener {
            val uri: Uri
            val intent = Intent(Intent.ACTION_VIEW)
            // Three cases: under anytime_kz the page opens through ShowUrlService; with a second
            // document its URL opens through a chooser; otherwise the contract PDF on the
            // configured server opens through a chooser.
            if (resources.getBoolean(R.bool.anytime_kz)) {
                ShowUrlService.showUrl(this@RegistrationActivity, "")
            } else if (signUpDocumentses.size > 1) {
                uri = Uri.parse(signUpDocumentses[1].url)
                intent.data = uri
                startActivity(Intent.createChooser(intent, "Просмотреть с помощью"))
            } else {
                uri = Uri.parse("http://docs.google.com/gview?embedded=true&url=" + Constants.getServerUrl() + "/Content/docs/pdf/contract.pdf")
                intent.data = uri
                startActivity(Intent.createChooser(intent, "Просмотреть с помощью"))
            }
        }
        personalDataAgreeCheckBox.setOnCheckedChangeListener { _, b ->
            personalDataAgreeLabel.error = null
            registrationPresenter.onPersonalDataAgreeCheckChanged(b)
            Analytics.event(Analytics.AnalyticsEvent.signup_agreement_checkbox_3, "", 0)
        }
        // Under anytime_kz the personal-data row keeps its layout text and visibility. Otherwise
        // it is hidden when fewer than three documents exist, which turns that validation off at
        // the end.
        if (!resources.getBoolean(R.bool.anytime_kz)) {
            if (signUpDocumentses.size > 2) {
                val string3 = SpannableString(signUpDocumentses[2].confirmationString)
                string3.setSpan(UnderlineSpan(), 0, string3.length, 0)
                personalDataAgreeLabel.text = string3
            } else {
                personalDataAgreeLabel.visibility = View.GONE
                personalDataAgreeCheckBox.visibility = View.GONE
            }
        }
        personalDataAgreeLabel.setOnClickListener {
            val uri: Uri
            // Under anytime_kz a fixed page opens through ShowUrlService; otherwise the third
            // document URL, or the personal-data PDF on the server, opens through a chooser.
            if (resources.getBoolean(R.bool.anytime_kz)) {
                ShowUrlService.showUrl(this@RegistrationActivity, "https://carsharing.example/contract.html")
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                if (signUpDocumentses.size > 2) {
                    uri = Uri.parse(signUpDocumentses[2].url)
                    intent.data = uri
                    startActivity(Intent.createChooser(intent, "Просмотреть с помощью"))
                } else {
                    uri = Uri.parse("http://docs.google.com/gview?embedded=true&url=" + Constants.getServerUrl() + "/Content/docs/pdf/private_data.pdf")
                    intent.data = uri
                    startActivity(Intent.createChooser(intent, "Просмотреть с помощью"))
                }
            }
        }
        // Runs after the click handlers above, so a non-empty branding link replaces the label's
        // earlier listener, and a null or empty link hides the given container, which the
        // validation switches below then see.
        val links = brandingInfoWrapper.brandingInfo.links
        if (links != null) {
            setupLink(termOfUseLabel, termOfUseLabel, links.rulesUrl)
            setupLink(termOfUseAgreeContainer, termOfUseAgreeLabel, links.licenceAgreementUrl)
            setupLink(contractAgreeLabelContainer, contractAgreeLabel, links.contractUrl)
            setupLink(personalDataAgreeContainer, personalDataAgreeLabel, links.privateDataProcessingConsent)
        }
        // For application ids containing this fragment, the terms and personal-data containers are
        // hidden before the checks below, so those agreements are not required.
        if (BuildConfig.APPLICATION_ID.contains("com.example.carsharing")) {
            termOfUseAgreeContainer.setVisibility(View.GONE)
            personalDataAgreeContainer.setVisibility(View.GONE)
        }
        // Separate from is_show_terms: that flag hides the rules label, and this one hides the
        // terms agreement container.
        if (!resources.getBoolean(R.bool.show_terms)) {
            termOfUseAgreeContainer.setVisibility(View.GONE)
        }
        // Tapping the image and pressing refresh both ask the presenter for a new captcha.
        captchaImage.setOnClickListener { registrationPresenter.onCaptchaImageClick() }
        captchaInputLayout.editText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {}

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                registrationPresenter.onCaptchaTextChanged(charSequence.toString())
            }
        })
        captchaInputLayout.editText!!.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus)
                logAction(FocusEditText.CAPTCHA)
        }
        refreshCaptchaButton.setOnClickListener { registrationPresenter.onCaptchaImageClick() }
        doneButton.setOnClickListener { registrationPresenter.onSendButtonClick() }
        // These must come last because they read the final visibility. Only GONE turns a check
        // off; INVISIBLE leaves it on. Nothing in this file changes the visibility of the age and
        // driving-experience boxes, so for those two the layout decides.
        if(contractAgreeLabelContainer.visibility == View.GONE)
            registrationPresenter.setNeedValidateContractAgreement(false)
        if(termOfUseAgreeContainer.visibility == View.GONE)
            registrationPresenter.setNeedValidateTermsOfUse(false)
        // This checks both the personal data checkbox and its container, so hiding either one
        // turns this validation off.
        if(personalDataAgreeCheckBox.visibility == View.GONE || personalDataAgreeContainer.visibility == View.GONE)
            registrationPresenter.setNeedValidatePersonalDataAgreement(false)
        if(olderThanCheckBox.visibility == View.GONE)
            registrationPresenter.setNeedValidateIsOlderThan(false)
        if(drivingExperienceCheckBox.visibility == View.GONE)
            registrationPresenter.setNeedValidateIsHaveDriveExperience(false)
    }

    /**
     * A null or empty url hides labelParent, which can be the label itself, as for termOfUseLabel.
     * Otherwise labelView opens the url through ShowUrlService. Visibility is never set back to
     * VISIBLE here.
     */
    private fun setupLink(labelParent: View, labelView: View, url: String?) {
        if (url == null || url.isEmpty()) {
            labelParent.visibility = View.GONE
        } else {
            labelView.setOnClickListener{
                ShowUrlService.showUrl(this@RegistrationActivity,
                    url
                )
            }
        }
    }

    /**
     * Describes one document slot: the button that starts capture, the label that carries its
     * error, the instruction text and image resources, the presenter setter, the preview method,
     * and the analytics key.
     */
    class PhotoData(
        val button: View,
        val label: TextView,
        val instructionsText: Int,
        val instructionsDrawable: Int,
        val presenterCallback: (RegistrationPresenter, Uri) -> Unit,
        val showImage: (RegistrationActivity, Uri) -> Unit,
        val logAction: FocusEditText
    )

    /**
     * True while the instruction overlay is shown; onBackPressed reads it to close the overlay
     * instead of leaving the screen.
     */
    private var isOpenInformation: Boolean = false
    fun showPhotoInstruction(
        data: PhotoData
    ) {
        isOpenInformation = true
        // Hides the keyboard of the focused view before the overlay covers the form; with no
        // focused view the step is skipped.
        currentFocus?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
            informationDialog.visibility = View.VISIBLE
            informationImage.setImageResource(data.instructionsDrawable)
            informationText.setText(data.instructionsText)
            appBarRegistration.visibility = View.GONE
        // Both buttons are reassigned on each call, so they act on the PhotoData of the latest
        // tap. Each one restores the app bar, clears the flag and resets the action bar display
        // options.
        closeButton2.setOnClickListener {
                appBarRegistration.visibility = View.VISIBLE
                isOpenInformation = false
                informationDialog.visibility = View.GONE
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            }
        // The overlay is closed before the camera flow starts, so the form is visible again when
        // the capture returns.
        takePhotoButton.setOnClickListener{
            appBarRegistration.visibility = View.VISIBLE
            isOpenInformation = false
            informationDialog.visibility = View.GONE
            selectPicture(data)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(true)
        }

    }

    override fun onBackPressed() {
        // A back press first closes the overlay and only a second one leaves the screen.
        if(isOpenInformation) {
            appBarRegistration.visibility = View.VISIBLE
            informationDialog.visibility = View.GONE
            isOpenInformation = false
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow goes to the presenter instead of default up navigation, so the presenter
        // decides where to go.
        return if (id == android.R.id.home) {
            registrationPresenter.onBackClick()
            true
        } else super.onOptionsItemSelected(item)

    }

    override fun showLoginScreen(authenticationMode: AuthMode) {
        // Opens the login activity that matches the mode, through up navigation.
        when(authenticationMode) {
            AuthMode.Sms -> { NavUtils.navigateUpTo(this, Intent(this, SmsLoginActivity::class.java)) }
            AuthMode.Password -> { NavUtils.navigateUpTo(this, Intent(this, PasswordLoginActivity::class.java)) }
        }
    }

    /**
     * The presenter is told of each stop. Only when finishing is the card attach cancelled and the
     * registration component released; a plain stop keeps both.
     */
    override fun onStop() {
        super.onStop()
        registrationPresenter.onStop()
        if (isFinishing) {
            Log.d("fleetapp", "Skip bank card attach")
            registrationPresenter.onBankCardAttachCancel()
            Injector.getInstance().destroyRegistrationComponent()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs only if the form was never submitted. The row string is embedded by hand into JSON,
        // so a rowString of abc gives {"row":"abc"}. Each service reports only when its key
        // resource is non-empty.
        if (!registrationPresenter.isButtonSubmit) {
            if (getString(R.string.yandex_metrics_key).isNotEmpty()) {
                YandexMetrica.reportEvent("reg.start ", "{\"row\":\"" + registrationPresenter.rowString + "\"}")
            }
            if (getString(R.string.facebook_app_id).isNotEmpty()) {
                val bundle = Bundle()
                bundle.putString("row", registrationPresenter.rowString)
                AppEventsLogger.newLogger(this).logEvent("reg.start ", bundle)
            }
        }
    }

    /**
     * Restores the views from the presenter's model. Any watchers already attached from
     * onDataLoaded forward each setText value back to the presenter.
     */
    override fun fillFromModel(registrationModel: RegistrationView.RegistrationModel) {
        Log.d("fleetapp", "View filled from model " + registrationModel)
        surnameInputLayout.editText!!.setText(registrationModel.surname)
        nameInputLayout.editText!!.setText(registrationModel.name)
        patronymicInputLayout.editText!!.setText(registrationModel.patronymic)
        emailInputLayout.editText!!.setText(registrationModel.email)
        phoneInputLayout.editText!!.setText(registrationModel.phoneNumber)
        val password = registrationModel.password
        val passwordConfirmation = registrationModel.passwordConfirmation
        passwordInputLayout.editText!!.setText(password)
        passwordConfirmationInputLayout.editText!!.setText(passwordConfirmation)
        promoCodeInputLayout.editText!!.setText(registrationModel.promoCode)
        olderThanCheckBox.setChecked(registrationModel.isOlderThan)
        drivingExperienceCheckBox.setChecked(registrationModel.isHaveDriveExperience)
        // The three agreement flags on the model are overwritten from isCheckSwitch before being
        // applied, so stored consents give way to that resource; the checkbox listeners then
        // report the new state when it changes.
        registrationModel.termOfUse = resources.getBoolean(R.bool.isCheckSwitch)
        registrationModel.contractAgreement = resources.getBoolean(R.bool.isCheckSwitch)
        registrationModel.personalDataAgree = resources.getBoolean(R.bool.isCheckSwitch)
        termOfUseCheckBox.isChecked = registrationModel.termOfUse
        contractAgreeCheckBox.isChecked = registrationModel.contractAgreement
        personalDataAgreeCheckBox.isChecked = registrationModel.personalDataAgree
        // A null image leaves that slot's preview as it is.
        if (registrationModel.passportFirstPage != null) {
            showPassportFirstPageImage(registrationModel.passportFirstPage)
        }
        if (registrationModel.passportRegistrationPage != null) {
            showPassportRegistrationPageImage(registrationModel.passportRegistrationPage)
        }
        if (registrationModel.driveLicenseFront != null) {
            showDriveLicenseFrontImage(registrationModel.driveLicenseFront)
        }
        if (registrationModel.driveLicenseBack != null) {
            showDriveLicenseBackImage(registrationModel.driveLicenseBack)
        }
        if (registrationModel.selfieDriveLicense != null) {
            showSelfieDriveLicenseImage(registrationModel.selfieDriveLicense)
        }
        // The typed captcha text is restored, and the image is shown again only when bytes are
        // present.
        if (registrationModel.captcha != null) {
            captchaInputLayout.editText!!.setText(registrationModel.captcha!!.mUserInputCaptcha)
            registrationModel.captcha!!.mImageBytes?.let { showCaptcha(it) }
        }
    }

    /**
     * Sets or clears the text-field errors according to the list. The age, experience, photo and
     * agreement labels only get errors set here; their own listeners and selectPicture clear them.
     */
    override fun showInputErrors(registrationInputErrors: ArrayList<RegistrationView.RegistrationInputError>) {

        // Shown on every call, even when the list is empty.
        Toast.makeText(this, resources.getString(R.string.signup_validation_error), Toast.LENGTH_SHORT).show()
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.EmptySurname)) {
            surnameInputLayout.isErrorEnabled = true
            surnameInputLayout.error = getString(R.string.surname_validation_error)
            // -0x1 is 0xFFFFFFFF, opaque white, used as the hint color of a field in error.
            surnameInputLayout.editText?.setHintTextColor(-0x1)
        } else {
            surnameInputLayout.isErrorEnabled = false
            surnameInputLayout.error = null
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.EmptyName)) {
            nameInputLayout.isErrorEnabled = true
            nameInputLayout.error = getString(R.string.name_validation_error)
            nameInputLayout.editText?.setHintTextColor(-0x1)
        } else {
            nameInputLayout.isErrorEnabled = false
            nameInputLayout.error = null
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.IncorrectEmail)) {
            emailInputLayout.isErrorEnabled = true
            emailInputLayout.error = getString(R.string.email_validation_error)
            emailInputLayout.editText?.setHintTextColor(-0x1)
        } else {
            emailInputLayout.isErrorEnabled = false
            emailInputLayout.error = null
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.IncorrectPhoneNumber)) {
            phoneInputLayout.isErrorEnabled = true
            phoneInputLayout.error = getString(R.string.phone_number_valdation_error)
        } else {
            phoneInputLayout.isErrorEnabled = false
            phoneInputLayout.error = null
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.IncorrectPassword)) {
            passwordInputLayout.isErrorEnabled = true
            passwordInputLayout.error = getString(R.string.password_validation_error)
        } else {
            passwordInputLayout.isErrorEnabled = false
            passwordInputLayout.error = null
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.IncorrectPasswordConfirmation)) {
            passwordConfirmationInputLayout.isErrorEnabled = true
            passwordConfirmationInputLayout.error = getString(R.string.password_confirmation_validation_error)
        } else {
            passwordConfirmationInputLayout.isErrorEnabled = false
            passwordConfirmationInputLayout.error = null
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.notOlderThanError)) {
            olderThanLabel!!.error = getString(R.string.order_than_validation_error)
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.noDrivingExperienceError)) {
            drivingExperienceLabel!!.error = getString(R.string.driving_exp_validation_error)
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.EmptyPassportFirstPage)) {
            passportFirstPageLabel!!.error = "Выберите первую страницу паспорта"
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.EmptyPassportRegistrationPage)) {
            passportRegistrationPageLabel!!.error = "Выберите страницу регистрации"
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.EmptyDriveLicenseFront)) {
            driveLicenseFrontLabel!!.error = "Выберите лицвую сторону ВУ)"
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.EmptyDriveLicenseBack)) {
            driveLicenseBackLabel!!.error = "Выберите обратную сторону ВУ)"
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.EmptySelfieDriveLicense)) {
            selfieDriveLicenseLabel!!.error = "Выберите селфи с ВУ)"
        }

        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.DisagreeTermOfUse)) {
            termOfUseAgreeLabel!!.error = ""
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.DisagreeContractAgreement)) {
            contractAgreeLabel!!.error = ""
        }
        if (registrationInputErrors.contains(RegistrationView.RegistrationInputError.DisagreePersonalData)) {
            personalDataAgreeLabel!!.error = ""
        }
    }

    override fun showSignUpError(code: Int, customError: String?) {
        // Codes 0 and 1 give a short toast; codes 2 and 3 give a long toast plus the dialog; any
        // other code throws. For example, code 3 with a null customError shows
        // sign_up_canNotLogin_error and then the dialog.
        when (code) {
            0 -> Toast.makeText(this, if (customError != null) customError else getString(R.string.please_try_again_later), Toast.LENGTH_SHORT).show()
            1 -> Toast.makeText(this, if (customError != null) customError else getString(R.string.please_try_again_later), Toast.LENGTH_SHORT).show()
            2 -> {
                Toast.makeText(this, if (customError != null) customError else getString(R.string.sign_up_exception_error), Toast.LENGTH_LONG).show()
                showSiteRegistrationDialog()
            }
            3 -> {
                Toast.makeText(this, if (customError != null) customError else getString(R.string.sign_up_canNotLogin_error), Toast.LENGTH_LONG).show()
                showSiteRegistrationDialog()
            }
            else -> throw IllegalStateException("Unexpected error code: $code")
        }
    }

    /**
     * Both buttons only close the dialog; the negative button with a null listener is dismissed by
     * AlertDialog itself.
     */
    private fun showSiteRegistrationDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.sign_up_error_dialog_title)
        builder.setMessage(R.string.sign_up_error_dialog_message)
        builder.setPositiveButton(R.string.sign_up_error_dialog_continue) { dialogInterface, _ -> dialogInterface.dismiss() }
        builder.setNegativeButton(R.string.sign_up_error_dialog_cancel, null)
        builder.show()
    }


    /**
     * Created once, not cancelable, and kept for reuse; later calls only show it again if it is
     * hidden, and hideLoading dismisses it without dropping the reference.
     */
    override fun showLoading() {
        if (mSignUpProgressDialog == null) {
            mSignUpProgressDialog = RoundedProgressDialog(this)
            mSignUpProgressDialog!!.setTitle(getString(R.string.sign_up_dialog_title))
            mSignUpProgressDialog!!.setMessage(getString(R.string.sign_up_dialog_message))
            mSignUpProgressDialog!!.setCancelable(false)
            mSignUpProgressDialog!!.show()
        } else {
            if (!mSignUpProgressDialog!!.isShowing) {
                mSignUpProgressDialog!!.show()
            }
        }
    }

    override fun enableBetaFunctions(enableBeta: Boolean) {

    }

    override fun hideLoading() {
        mSignUpProgressDialog?.dismiss()
    }

    override fun showBrandingSpecificData(brandingInfo: BrandingInfo) {
        Log.d("fleetapp", "View show restrictions")
        // The title is the formatted string with the company name, upper-cased when
        // capitalizeTitle is set; the age label is filled with the minimum age from the
        // restrictions.
        var label = getString(R.string.registration_activity_label, brandingInfo.company.name)
        if (resources.getBoolean(R.bool.capitalizeTitle))
            label = label.toUpperCase()

        supportActionBar!!.title = label

        olderThanLabel.text = getString(R.string.older_than_hint, brandingInfo.restrictions.minAge)
    }

    override fun showCaptcha(imageCaptchaBytes: ByteArray) {
        // The container is made visible first. decodeStream returns null for bytes it cannot
        // decode, and setImageBitmap(null) then leaves the image empty.
        captchaContainer.visibility = View.VISIBLE
        val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(imageCaptchaBytes))
        captchaImage.setImageBitmap(bitmap)
    }

    override fun hideCaptcha() {
        captchaContainer.visibility = View.GONE
    }

    override fun showMap() {
        KotlinUtils.log("RegistrationActivity.showMap")

        val intent = Intent(this, MapActivity::class.java)
        // CLEAR_TASK together with NEW_TASK starts the map as the root of a fresh task, so back
        // navigation cannot return to registration.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun showAttachCardConfirmation() {
        DialogAndroidAlert.getDialogAlertAndroid(
            getString(R.string.attach_card_dialog_message),
            getString(R.string.attach_card_dialog_positive_button_label),
            getString(R.string.attach_card_dialog_negative_button_label),
            object : DialogAndroidAlert.DelegateDialogAndroid {
                override fun onSuccess() {
                    registrationPresenter.onAttachBankCardClick()
                }

                override fun onCancel() {
                    registrationPresenter.onSkipAttachBankCardClick()
                }
            },
            getString(R.string.attach_card_dialog_title)
        ).show(supportFragmentManager, "attachCardDialog")
        // The permission request runs right after the dialog is shown, not after it is answered,
        // and only when neither fine nor coarse location is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSION_LOCATION_REQUEST_CODE)
        }
    }

    override fun showAttachCardProgress() {
        // Made once and reused. Its positive button cancels the card attach through the presenter
        // and dismisses the dialog.
        if (attachCardProgressDialog == null) {
            attachCardProgressDialog = RoundedProgressDialog(this)
            attachCardProgressDialog!!.setTitle(getString(R.string.attach_card_progress_dialog_title))
            attachCardProgressDialog!!.setMessage(getString(R.string.attach_card_progress_dialog_message))
            attachCardProgressDialog!!.setCancelable(false)
            attachCardProgressDialog!!.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.attach_card_progress_continue)) { dialogInterface, _ ->
                registrationPresenter.onBankCardAttachCancel()
                dialogInterface.dismiss()
            }
            attachCardProgressDialog!!.show()
        } else {
            if (!attachCardProgressDialog!!.isShowing) {
                attachCardProgressDialog!!.show()
            }
        }
    }

    override fun getStartReceiver(): Boolean {
        return startReceiver
    }

    override fun showAttachCardDialog(paymentPageUri: String) {
        // Logs the tap event before handing the payment page to AttachCardViewDelegate.
        Analytics.event(Analytics.AnalyticsEvent.signup_attachbankcard_tap, "",0)
        AttachCardViewDelegate.showAttachCardScreen(this, paymentPageUri)
    }

    override fun lockPhoneNumberField(islock: Boolean) {
        // Disabling the whole input layout locks the phone field; passing false enables it again.
        phoneInputLayout.isEnabled = !islock
    }

    /**
     * Returned by getStartReceiver.
     */
    private var startReceiver: Boolean = false
    private var mSignUpProgressDialog: RoundedProgressDialog? = null

    /**
     * These five preview methods are the ones referenced from PhotoData and called by
     * fillFromModel.
     */
    fun showPassportFirstPageImage(selectedImageUri: Uri) {
        showImageInView(selectedImageUri, passportFirstPageImage)
    }

    fun showPassportRegistrationPageImage(selectedImageUri: Uri) {
        showImageInView(selectedImageUri, passportRegistrationPageImage)
    }

    fun showDriveLicenseFrontImage(selectedImageUri: Uri) {
        showImageInView(selectedImageUri, driveLicenseFrontImage)
    }

    fun showDriveLicenseBackImage(selectedImageUri: Uri) {
        showImageInView(selectedImageUri, driveLicenseBackImage)
    }

    fun showSelfieDriveLicenseImage(selectedImageUri: Uri) {
        showImageInView(selectedImageUri, selfieDriveLicenseImage)
    }

    private fun showImageInView(selectedImageUri: Uri, imageView: ImageView) {
        // Asks the image utilities for a preview of at most 150 by 150. A null preview shows the
        // done icon tinted with the positive color instead of the picture.
        val previewImage = Injector.getInstance().provideApplicationComponent().getImageUtils()
            .getPreviewImageFromUri(selectedImageUri, 150, 150)

        if (previewImage == null) {
            imageView.setImageResource(R.drawable.ic_done_48dp)
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.positiveStateColor))
        } else {
            // Before setting the picture, any tint is cleared: through imageTintList from Lollipop
            // on, and through clearColorFilter on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageView.imageTintList = null
            } else {
                imageView.clearColorFilter()
            }
            imageView.setImageBitmap(previewImage)
        }
    }

    @SuppressLint("CheckResult")
    fun selectPicture(data: PhotoData) {
        // Takes one photo with the camera into internal storage. Results other than RESULT_OK are
        // filtered out, so a cancelled capture does nothing, and errors go to
        // KotlinUtils.logException. The returned Disposable is not stored, which the lint
        // suppression allows.
        RxPaparazzo.single(this)
            .useInternalStorage()
            .usingCamera()
            .observeOn(AndroidSchedulers.mainThread())
            .filter { response -> response.resultCode() == Activity.RESULT_OK }
            .subscribeBy(
                onError = KotlinUtils::logException,
                onNext = { response ->
                    val activity = response.targetUI()
                    val uri = Uri.fromFile(response.data().file)
                    data.label.error = null
                    data.presenterCallback(activity.registrationPresenter, uri)
                    data.showImage(activity, uri)
                    activity.logAction(data.logAction)
                }
            )
    }

    override fun logStartFirst() {
        // Reports the same event name as onDestroy, without the row payload, to each service whose
        // key resource is non-empty.
        if (getString(R.string.yandex_metrics_key).isNotEmpty())
            YandexMetrica.reportEvent("reg.start ")
        if (getString(R.string.facebook_app_id).isNotEmpty())
            AppEventsLogger.newLogger(this).logEvent("reg.start ")
    }

    override fun logSignUp(user: UserData) {
    }

    /**
     * Analytics keys, one for each form field and each photo slot, passed to logAction on blur or
     * on capture.
     */
    enum class FocusEditText {
        SURNNAME, NAME, PATRONYMIC, EMAIL, PASSWORD, PHONE, PASSWORD_CONFIRM, PROMO_CODE, CAPTCHA,
        PASSPORT_FIRST_PAGE, PASSPORT_REGISTRATION, DRIVE_LICENSE, DRIVE_LICENSE_BACK, SELFIE_DRIVE_LICENSE
    }

    /**
     * Maps each of the 14 enum values to exactly one Analytics event, always with an empty label
     * and a value of 0.
     */
    fun logAction(action: FocusEditText) {
        when(action) {
            FocusEditText.SURNNAME -> Analytics.event(Analytics.AnalyticsEvent.signup_name_filled,"",0)
            FocusEditText.NAME -> Analytics.event(Analytics.AnalyticsEvent.signup_surname_filled,"",0)
            FocusEditText.PATRONYMIC -> Analytics.event(Analytics.AnalyticsEvent.signup_patronymic_filled,"",0)
            FocusEditText.EMAIL -> Analytics.event(Analytics.AnalyticsEvent.signup_email_filled,"",0)
            FocusEditText.PASSWORD -> Analytics.event(Analytics.AnalyticsEvent.signup_password_filled,"",0)
            FocusEditText.PASSWORD_CONFIRM -> Analytics.event(Analytics.AnalyticsEvent.signup_password2_filled,"",0)
            FocusEditText.PROMO_CODE -> Analytics.event(Analytics.AnalyticsEvent.signup_promo_filled,"",0)
            FocusEditText.PASSPORT_FIRST_PAGE -> Analytics.event(Analytics.AnalyticsEvent.signup_passport1_taked,"",0)
            FocusEditText.PASSPORT_REGISTRATION -> Analytics.event(Analytics.AnalyticsEvent.signup_passport2_taked,"",0)
            FocusEditText.DRIVE_LICENSE -> Analytics.event(Analytics.AnalyticsEvent.signup_driverlicense1_taked,"",0)
            FocusEditText.DRIVE_LICENSE_BACK -> Analytics.event(Analytics.AnalyticsEvent.signup_driverlicense2_taked,"",0)
            FocusEditText.SELFIE_DRIVE_LICENSE -> Analytics.event(Analytics.AnalyticsEvent.signup_selfie1_taked,"",0)
            FocusEditText.PHONE -> Analytics.event(Analytics.AnalyticsEvent.signup_phone_filled,"",0)
            FocusEditText.CAPTCHA -> Analytics.event(Analytics.AnalyticsEvent.signup_captcha_filled,"",0)
        }
    }

    companion object {
        /**
         * Request code used for the location permission request in showAttachCardConfirmation.
         */
        private const val PERMISSION_LOCATION_REQUEST_CODE = 1

        /**
         * Builds the intent from the application instance, so callers need no context of their
         * own.
         */
        fun newIntent(): Intent {
            val context = LanvaVexApplication.getInstance()
            return Intent(context, RegistrationActivity::class.java)
        }
    }
}
