/*
 * Shows a swipeable splash slider whose continue button appears only on the last page. Tapping the
 * button clears the first-run preference and opens the SMS or password login screen, chosen by the
 * AuthMode extra. The activity then finishes. Callers should start it through newIntent, because
 * onCreate expects that extra to be present.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.chabbal.slidingdotsplash.SlidingSplashView
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.DataModels.brandinginfo.AuthMode
import online.lanvavex.app.Preferences
import online.lanvavex.app.R
import online.lanvavex.app.presentation.activity.SmsLoginActivity

class FirstOpenActivity : BaseLanvavexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shouldAbort()) return
        setContentView(R.layout.first_open_activity)
        // A non-null cast, so it throws if the activity is started without the extra that
        // newIntent puts in.
        val authMode = intent.getSerializableExtra(KEY_AUTH) as AuthMode
        val arr = this.resources.getIntArray(R.array.img_id_arr)

        findViewById<SlidingSplashView>(R.id.splash).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // With five image ids, the button shows only at position 4, and selecting any
                // other page hides it again.
                findViewById<TextView>(R.id.contButton).visibility = if (position == arr.size - 1) View.VISIBLE else View.GONE
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        findViewById<TextView>(R.id.contButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Preferences.firstRun = false
                // The when covers both AuthMode values, so adding a mode requires a new branch
                // here.
                val nextActivityClass = when (authMode) {
                    AuthMode.Sms -> SmsLoginActivity::class.java
                    AuthMode.Password -> PasswordLoginActivity::class.java
                }
                startActivity(Intent(this@FirstOpenActivity, nextActivityClass))
                // Finishing removes the splash from the back stack, so pressing back from login
                // does not return to it.
                finish()
            }
        })
    }

    companion object {
        private const val KEY_AUTH = "auth"

        fun newIntent(authMode: AuthMode) = Intent(LanvaVexApplication.instance, FirstOpenActivity::class.java).apply {
            putExtra(KEY_AUTH, authMode)
        }
    }
}
