/*
 * Shows the end-of-rental screen: a cost breakdown read from the RentReport in the launching
 * Intent, a promo-code block whose layout depends on branding flags and bonuses, share actions and
 * a rate-app dialog. The activity implements OrderCompleteView, and OrderCompletePresenter is
 * attached on every onResume. The presenter comes from an Injector component that is destroyed
 * only when the activity is finishing, so the same presenter is kept across rotation. Click
 * subscriptions are collected in createDisposable and disposed in onDestroy, and onActivityResult
 * handles the VK login result used for posting the promo link.
 */
package online.lanvavex.app.Activities

import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.facebook.appevents.AppEventsLogger
import com.jakewharton.rxbinding2.view.clicks
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError
import com.yandex.metrica.YandexMetrica
import io.reactivex.rxkotlin.addTo
import kotlinx.android.synthetic.main.activity_order_complete.*
import online.lanvavex.app.Analytics
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.Constants
import online.lanvavex.app.DataModels.RentReport
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.PromoCodeDialogFragment
import online.lanvavex.app.R
import online.lanvavex.app.TranslationTable
import online.lanvavex.app.VkSharingService
import online.lanvavex.app.presentation.activity.BaseLanvavexMvpActivity
import online.lanvavex.app.presentation.activity.RateAppDialog
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.presentation.presenter.OrderCompletePresenter
import online.lanvavex.app.presentation.view.OrderCompleteView
import online.lanvavex.app.utils.share

class OrderCompleteActivity : BaseLanvavexMvpActivity(), OrderCompleteView, RateAppDialog.RateAppInteractionListener {

    /**
     * Set only by showPromoCode; the Alolan promo layout's click handler reads it, so
     * showPromoCode must have run before that click or the lateinit access throws.
     */
    private lateinit var promoCode: String
    @InjectPresenter
    lateinit var orderCompletePresenter: OrderCompletePresenter

    /**
     * Moxy calls this to build the presenter; the !! throws if the component yields no presenter.
     */
    @ProvidePresenter
    fun providePresenter(): OrderCompletePresenter {
        return Injector.getInstance()
            .provideOrderCompleteComponent()
            .orderCompletePresenter!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When shouldAbort returns true, the layout is never inflated, so none of the synthetic
        // view references below are touched.
        if (shouldAbort()) return

        setContentView(R.layout.activity_order_complete)

        Glide.with(this).load(R.drawable.brand_logo).into(imageLogo as ImageView)

        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        buttonCloseReport.setOnClickListener { orderCompletePresenter.onCloseReportClick() }

        // Does nothing while the presenter has no userData. The subscription is added to
        // createDisposable so it is dropped in onDestroy.
        orderCompleteShare.clicks()
            .subscribe {
                orderCompletePresenter.userData?.also {
                    OrderCompleteActivity.showShareDialog(this, it.promoCode, Constants.getPromoUrl(resources),
                        orderCompletePresenter.branding.bonuses.signupBonus)
                }
            }.addTo(createDisposable)

        // The same alolanOrderComplete flag also selects the alternative promo layout in
        // setupBrandingData.
        if (resources.getBoolean((R.bool.alolanOrderComplete))) {
            orderCompleteRoot.setBackgroundColor(Color.parseColor("#FAFAFA"))
            closeOrderShadow.visibility = View.GONE
            buttonCloseReport.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
            buttonCloseReport.setTextColor(ContextCompat.getColor(this, R.color.colorOnAccent))
        }
        // Window.statusBarColor exists only from API 21 (Lollipop), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this.window
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        }

    }

    /**
     * Keeps the code for the Alolan promo dialog and makes the displayed code tappable to share
     * the invite text.
     */
    override fun showPromoCode(promoCode: String) {
        this.promoCode = promoCode
        textPromoCodeValue.text = promoCode
        textPromoCodeValue.setOnClickListener { copyPromoCode() }
    }

    /**
     * Fills the invite template with the user's promo code, the promo URL and the signup bonus,
     * which is the same template showShareDialog uses, and passes the text to share.
     */
    fun copyPromoCode(){
        val promoMessage = TranslationTable.getString(R.string.promo_invite_message)
        val totalTip = String.format(promoMessage, orderCompletePresenter.userData?.promoCode, Constants.getPromoUrl(resources), orderCompletePresenter.branding.bonuses.signupBonus)
        share(this, totalTip)
    }

    /**
     * VKSdk.onActivityResult returns true when it consumed a VK login result. A successful login
     * then opens the VK share dialog with the promo URL. Any other request code falls through to
     * super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, object : VKCallback<VKAccessToken>
            {
                override fun onResult(res: VKAccessToken)
                {
                    VkSharingService(this@OrderCompleteActivity).shareWithDialog(
                        Constants.getPromoUrl(resources), TranslationTable.getString(R.string.promo_post_text)
                    )
                }

                override fun onError(error: VKError) {
                }
            }))
        {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the presenter can refresh the view each time the screen returns
        // to the foreground.
        orderCompletePresenter.onAttach()
    }

    override fun onDestroy() {
        // Disposes the click subscriptions before the views are torn down.
        createDisposable.dispose()
        super.onDestroy()

        // isFinishing is false for a configuration change, so the component, and with it the
        // presenter, survives rotation and is released only on a real exit.
        if (isFinishing) {
            Injector.getInstance().destroyOrderCompleteComponent()
        }
    }

    override fun showOrderSummary() {
        // The report must have been put in by newIntent; a missing extra throws here.
        val rentReport: RentReport = intent.getParcelableExtra(KEY_RENT_REPORT) ?: throw NullPointerException()

        val totalInKops = rentReport.totalInKops

        val distanceFormat: (Float) -> String = { value: Float ->
            String.format("%.1f", value) + " km"
        }
        // Converts kopecks to whole units with one decimal: 12340 becomes 123.4, shown as "123.4 "
        // plus the branding currency. String.format uses the default locale, so the decimal
        // separator may be a comma.
        val currencyFormat: (Int) -> String = { value: Int ->
            String.format("%.1f", (value) / 100f) +
                    " " + orderCompletePresenter.branding.currency
        }
        val subTotalTimeFormat: (Int) -> String = { value: Int -> "$value min" }

        textMaxSumMessage.visibility = View.GONE
        orderCompleteTotalDistance.text = distanceFormat(rentReport.totalRun)
        // Total time is drive plus park minutes, for example 12 + 3 shows "15 min".
        orderCompleteTotalTime.text = subTotalTimeFormat(rentReport.driveMinutes + rentReport.parkMinutes)

        orderCompleteDrivePrice.text = currencyFormat(rentReport.driveTotalInKops)
        orderCompleteDriveTime.text = subTotalTimeFormat(rentReport.driveMinutes)

        orderCompleteParkPrice.text = currencyFormat(rentReport.parkTotalInKops)
        orderCompleteParkTime.text =  subTotalTimeFormat(rentReport.parkMinutes)

        // Each optional row (overrun, unlock rate choice, rate packs) is hidden when its amount is
        // exactly zero and shown otherwise. Both branches set visibility explicitly, so a repeated
        // call stays correct.
        if (rentReport.overrunCost == 0) {
            orderCompleteOverrunLabel.visibility = View.GONE
            orderCompleteOverrunPrice.visibility = View.GONE
            orderCompleteOverrunDistance.visibility = View.GONE

        } else {
            orderCompleteOverrunLabel.visibility = View.VISIBLE
            orderCompleteOverrunPrice.visibility = View.VISIBLE
            orderCompleteOverrunDistance.visibility = View.VISIBLE
            orderCompleteOverrunPrice.text = currencyFormat(rentReport.overrunCost)
            orderCompleteOverrunDistance.text = distanceFormat(rentReport.overrun)
        }

        if (rentReport.chooseRatesCostInKops == 0) {
            unlockPriceLabel.visibility = View.GONE
            orderCompleteUnlockPrice.visibility = View.GONE
            orderCompleteUnlockPricePlaceholder.visibility = View.GONE
        } else {
            unlockPriceLabel.visibility = View.VISIBLE
            orderCompleteUnlockPrice.visibility = View.VISIBLE
            orderCompleteUnlockPricePlaceholder.visibility = View.VISIBLE
            orderCompleteUnlockPrice.text = currencyFormat(rentReport.chooseRatesCostInKops)
        }

        if (rentReport.ratePacksSumInKops == 0) {
            ratePacksLabel.visibility = View.GONE
            orderCompleteRatePacks.visibility = View.GONE
            orderCompleteRatePacksPlaceholder.visibility = View.GONE
        } else {
            ratePacksLabel.visibility = View.VISIBLE
            orderCompleteRatePacks.visibility = View.VISIBLE
            orderCompleteRatePacksPlaceholder.visibility = View.VISIBLE
            orderCompleteRatePacks.text = currencyFormat(rentReport.ratePacksSumInKops)
        }

        val totalCost = currencyFormat(totalInKops)
        textRentTotalCost.text = totalCost

        // Both analytics calls run only when the metrics key resource is non-empty. An exception
        // from the Facebook logger is logged and does not stop the screen.
        if (getString(R.string.yandex_metrics_key).isNotEmpty()) {
            YandexMetrica.reportEvent("Pay Rent", "{\"value\":" + totalCost + "}")
            try {
                val logger = AppEventsLogger.newLogger(this)
                val params = Bundle()
                params.putCharSequence("apy", totalCost)
                logger.logEvent("Pay Rent", params)
            } catch (e: Exception) {
                Log.e("lanvavex", e.toString())
            }
        }
    }

    /**
     * Three outcomes. With the Alolan flag, the alternative layout opens a promo dialog.
     * Otherwise, instruction text is shown if promo is disabled by is_show_promo or either bonus
     * is non-zero. Only when is_show_promo is true and both bonuses are zero are the promo text
     * and value hidden.
     */
    override fun setupBrandingData(brandingInfo: BrandingInfo) {
        val bonuses = brandingInfo.bonuses
        if (resources.getBoolean(R.bool.alolanOrderComplete)) {
            orderCompletePromoLayout.visibility = View.GONE
            orderCompletePromoLayoutAlolan.visibility = View.VISIBLE
            orderCompletePromoLayoutAlolan.setOnClickListener {
                PromoCodeDialogFragment.newInstance(promoCode)
                    .show(supportFragmentManager, "promoCodeDialog")
            }
        } else if (!resources.getBoolean(R.bool.is_show_promo)
            || bonuses.percentForFriendsBonus != 0 || bonuses.signupBonus != 0
        ) {
            orderCompletePromoLayoutAlolan.visibility = View.GONE
            textPromoCode.text = getPromoCodeText(brandingInfo)
        } else {
            textPromoCode.visibility = View.GONE
            textPromoCodeValue.visibility = View.GONE
        }
    }

    /**
     * Also reports the rate-from-checkout marketing event each time the dialog is shown.
     */
    override fun showRateAppDialog() {
        RateAppDialog.newInstance().show(supportFragmentManager, RateAppDialog.TAG)
        Analytics.event(Analytics.AnalyticsEvent.marketing_ratefromchekout_call, "", 0)
    }

    override fun close() {
        finish()
    }

    /**
     * Callback from RateAppDialog; finishing the dialog closes this screen as well.
     */
    override fun onComplete() {
        close()
    }

    companion object {
        private const val KEY_RENT_REPORT = "rentReport"

        /**
         * Built on the application context so it can be created without an activity. The cast
         * requires RentReport to be Parcelable, or it throws ClassCastException.
         */
        fun newIntent(rentReport: RentReport): Intent {
            val intent = Intent(LanvaVexApplication.getInstance(), OrderCompleteActivity::class.java)
            intent.putExtra(KEY_RENT_REPORT, rentReport as Parcelable)
            return intent
        }

        /**
         * In percent mode the template takes the friends percentage, the maximum friends bonus and
         * the signup bonus as plain text. Otherwise an HTML template takes the fixed friends
         * bonus, the signup bonus and the currency, and is rendered through Html.fromHtml.
         */
        fun getPromoCodeText(brandingInfo: BrandingInfo): CharSequence {
            val bonuses = brandingInfo.bonuses
            val result: CharSequence
            if (bonuses.usePercentsForFriendsBonus) {
                result = String.format(TranslationTable.getString(R.string.promo_instruction_percent),
                        bonuses.percentForFriendsBonus, bonuses.maxFriendsBonus, bonuses.signupBonus)
            } else {
                result = Html.fromHtml(String.format(TranslationTable.getString(R.string.promo_instruction_no_percent),
                        bonuses.friendsBonus, bonuses.signupBonus, brandingInfo.currency))
            }
            return result
        }

        /**
         * Opens the system chooser for a plain-text share of the formatted invite message.
         */
        fun showShareDialog(activity: Activity, promoCode: String?, promoUrl: String?, signupBonus: Int) {
            val builder = ShareCompat.IntentBuilder.from(activity)
            builder.setType("text/plain")
            builder.setText(String.format(TranslationTable.getString(R.string.promo_invite_message),
                    promoCode, promoUrl, signupBonus))
            builder.startChooser()
        }
    }
}
