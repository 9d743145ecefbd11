/*
 * Shows a paged slideshow of the entries passed in its intent, with dot indicators, a Next button
 * and a Skip button. Next advances one page unless the pager is on its last page. On the last
 * page, Next joins the Skip stream, and that stream opens the map or a login screen and then
 * closes the slideshow. The destination depends on the auth mode extra and the agreementScreen
 * resource flag. All click subscriptions are added to createDisposable.
 */
package online.lanvavex.app.slideshow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.merge
import io.reactivex.rxkotlin.plusAssign

import online.lanvavex.app.Activities.BaseLanvavexActivity
import online.lanvavex.app.Activities.MapActivity
import online.lanvavex.app.Activities.PasswordLoginActivity
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.DataModels.brandinginfo.AuthMode
import online.lanvavex.app.R
import online.lanvavex.app.presentation.activity.SmsLoginActivity
import online.lanvavex.app.slideshow.SlideshowDataManager.EntryData
import online.lanvavex.app.utils.loggedClicks

class SlideshowActivity : BaseLanvavexActivity() {

    companion object {
        const val KEY_ENTRY_DATA = "entryData"
        const val KEY_AUTH = "auth"

        /**
         * Both extras go in as Serializable values; a null mode is still written and reads back as
         * null, which later selects the map screen.
         */
        fun newIntent(entryData: EntryData, mode: AuthMode? = null): Intent {
            val intent = Intent(LanvaVexApplication.instance, SlideshowActivity::class.java)
            intent.putExtra(KEY_ENTRY_DATA, entryData)
            intent.putExtra(KEY_AUTH, mode)
            return intent
        }

        /**
         * No auth mode is passed, so leaving onboarding always opens MapActivity.
         */
        fun showOnboarding(context: Context) {
            context.startActivity(newIntent(OnboardingDataManager.entryData))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slideshow)

        // If the entryData extra is absent, this cast to a non-null type throws.
        val entryData = intent.getSerializableExtra(KEY_ENTRY_DATA) as EntryData
        val authModeToShow = intent.getSerializableExtra(KEY_AUTH) as AuthMode?
        val isAnytimeOnboarding = entryData.showAnytimeLogo

        val entries = entryData.entries

        if (isAnytimeOnboarding) {
            findViewById<ImageView>(R.id.slideshowLogo).let {
                it.setVisibility(View.VISIBLE)
                Glide.with(it)
                    .load(R.drawable.tutorial_logo)
                    .into(it)
            }
        }

        // Pages are built on demand from the entry at each position, so the page count always
        // equals the entry count.
        findViewById<ViewPager>(R.id.slideshowPager).adapter = object :
            FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int {
                return entries.size
            }

            override fun getItem(position: Int): SlideshowFragment {
                return SlideshowFragment.newInstance(entries[position])
            }
        }

        // The dot tabs mirror the pager's pages, one dot per entry.
        findViewById<TabLayout>(R.id.slideshowDots).setupWithViewPager(findViewById<ViewPager>(R.id.slideshowPager))

        // Next clicks are split into two relays by pager position, so only a last-page click
        // reaches the exit stream below.
        val nextClicksNotLast: PublishRelay<Unit> = PublishRelay.create()
        val nextClicksLast: PublishRelay<Unit> = PublishRelay.create()

        findViewById<TextView>(R.id.slideshowNext).loggedClicks().subscribe {
            // Example: with 3 entries the count minus one is 2, so Next on pages 0 and 1 advances
            // and Next on page 2 exits.
            if (findViewById<ViewPager>(R.id.slideshowPager).currentItem ==
                findViewById<ViewPager>(R.id.slideshowPager).adapter!!.count - 1
            ) {
                nextClicksLast.accept(Unit)
            } else {
                nextClicksNotLast.accept(Unit)
            }
        }.addTo(createDisposable)

        createDisposable += nextClicksNotLast.subscribe {
            with(findViewById<ViewPager>(R.id.slideshowPager)) {
                // Increments the pager's current item by one, moving one page forward.
                currentItem++
            }
        }

        listOf(
            findViewById<TextView>(R.id.slideshowSkip).loggedClicks(),
            nextClicksLast
        )
            .merge()
            .subscribe {
                // A null auth mode means no login step, so the map opens directly.
                val activityClass = if (authModeToShow == null) {
                    MapActivity::class.java
                } else {
                    // When agreementScreen is true, password login is used for either mode;
                    // otherwise the mode picks the SMS or password screen.
                    if (!resources.getBoolean(R.bool.agreementScreen)) {
                        when (authModeToShow) {
                            AuthMode.Sms -> SmsLoginActivity::class.java
                            AuthMode.Password -> PasswordLoginActivity::class.java
                        }
                    } else {
                        PasswordLoginActivity::class.java
                    }
                }

                startActivity(Intent(this, activityClass))
                // Finishing removes the slideshow from the back stack, so Back from the next
                // screen does not return here.
                finish()
            }
            .addTo(createDisposable)
    }
}
