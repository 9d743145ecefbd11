/*
 * Shows the about screen: it sets up a toolbar with an up button, underlines the contract and
 * privacy policy labels, and underlines part of the design credit. Tapping either link label
 * passes the matching address from the cached branding info to ShowUrlService.
 */
package online.lanvavex.app.presentation.activity

import android.graphics.Paint
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.R
import online.lanvavex.app.ShowUrlService
import online.lanvavex.app.presentation.di.Injector

class AboutUsActivity : AppCompatActivity() {
    /**
     * Read lazily on the first tap, so each tap uses whatever the repository holds at that moment.
     * Null branding info or null links pass a null address to ShowUrlService.
     */
    private val brandingInfo: BrandingInfo? by lazy { Injector.getInstance().provideConfigComponent().getBrandingDataRepository().cachedBrandingInfo }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)
        setSupportActionBar(findViewById(R.id.toolBar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(
                resources.getBoolean(R.bool.showToolbarTitle)
            )
        }
        findViewById<TextView>(R.id.textContract).apply {
            // Assigning the flag replaces any other paint flags instead of adding the underline to
            // them.
            paintFlags = Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                val contractUrl = brandingInfo?.links?.contractUrl
                ShowUrlService.showUrl(this@AboutUsActivity, contractUrl)
            }
        }
        findViewById<TextView>(R.id.textPrivacyPolicy).apply {
            paintFlags = Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                val privacyPolicyUrl = brandingInfo?.links?.privacyPolicyUrl
                ShowUrlService.showUrl(this@AboutUsActivity, privacyPolicyUrl)
            }
        }
        findViewById<TextView>(R.id.textDesign).apply {
            // Underline everything after the first 7 characters
            val content = SpannableString(text)
            // The label text must be at least 7 characters long. Otherwise the start index is past
            // the end and setSpan rejects the range.
            content.setSpan(UnderlineSpan(), 7, content.length, 0)
            text = content
        }
    }
}
