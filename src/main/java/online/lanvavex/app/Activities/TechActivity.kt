/*
 * Builds its settings screen in code, with no layout resource. Four controls start from the values
 * in the user settings repository, and the save button writes all four back together before the
 * restart.
 */
package online.lanvavex.app.Activities

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import online.lanvavex.app.R
import online.lanvavex.app.presentation.di.Injector

/**
 * Hidden developer settings: tech mode with its own server address, beta functions and showing
 * translation codes. Saving drops the config component, so that the server address applies, and
 * restarts the app from its launcher.
 */
class TechActivity : BaseLanvavexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each control takes its starting value from this repository, so the screen always opens
        // showing what was last saved.
        val settings = Injector.getInstance().provideApplicationComponent().userSettingsRepository

        val techMode = Switch(this).apply {
            setText(R.string.tech_mode)
            isChecked = settings.isTechModeEnabled
        }
        val baseUrl = EditText(this).apply {
            setHint(R.string.tech_server_url)
            // The URI variation asks for a keyboard suited to typing a web address.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(settings.techBaseUrl)
        }
        val beta = Switch(this).apply {
            setText(R.string.tech_beta_functions)
            isChecked = settings.isBetaFunctionsEnabled
        }
        val translationCodes = Switch(this).apply {
            setText(R.string.tech_show_translation_codes)
            isChecked = settings.isShowTranslationCodes
        }
        val save = Button(this).apply {
            setText(R.string.tech_save_and_restart)
            setOnClickListener {
                settings.setIsTechModeEnabled(techMode.isChecked)
                // The address is trimmed first, so text typed with leading or trailing spaces is
                // stored without them.
                settings.setTechBaseUrl(baseUrl.text.toString().trim())
                settings.setBetaFunctionsEnabled(beta.isChecked)
                settings.setShowTranslationCodes(translationCodes.isChecked)
                // The config component reads tech mode and its server address when it is built again.
                Injector.getInstance().destroyConfigComponent()
                // NEW_TASK together with CLEAR_TASK removes every activity in the current task,
                // including the map, so nothing from before the save is left on the back stack;
                // finish then closes this screen as well.
                startActivity(LoadingActivity.newIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 16 dp to pixels: at density 2.0 the padding is 32 px, and at 1.5 it is 24
            // px; toInt drops any fraction.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            listOf(techMode, baseUrl, beta, translationCodes, save).forEach {
                addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
        // The ScrollView keeps the save button reachable when the controls are taller than the
        // screen.
        setContentView(ScrollView(this).apply { addView(content) })
    }
}
