/*
 * Serves as a common base for screens: it swaps in custom resources and a wrapping layout
 * inflater, translates view texts after each layout is set, and logs lifecycle callbacks.
 * Subscriptions go into two composites, one cleared at every stop and one disposed at destroy, so
 * a subclass picks the one matching how long a subscription should live. The companion's login
 * routine can be called from any activity, including ones not derived from this class.
 */
package online.lanvavex.app.Activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.disposables.CompositeDisposable

import online.lanvavex.app.LanvaVexLayoutInflater
import online.lanvavex.app.LanvaVexResourcesKt
import online.lanvavex.app.TranslationsXmlProcessor
import online.lanvavex.app.presentation.activity.BaseLanvavexMvpActivity
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.KotlinUtils

abstract class BaseLanvavexActivity : AppCompatActivity() {

    /**
     * Disposed in onDestroy; anything added after that is disposed at once, so it suits
     * subscriptions made in onCreate.
     */
    val createDisposable = CompositeDisposable()

    /**
     * Only cleared in onStop, so it stays usable when the activity starts again.
     */
    val startDisposable = CompositeDisposable()

    private var lanvaVexResources : LanvaVexResourcesKt? = null

    protected fun shouldAbort() : Boolean {
        return BaseLanvavexMvpActivity.shouldAbort(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        KotlinUtils.logMethod(this)
        super.onCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID : Int) {
        super.setContentView(layoutResID)
        // Runs after the layout is set so that findViewById can reach the new views; their texts
        // are then overwritten with translations.
        TranslationsXmlProcessor.processActivityXml(layoutResID, this)
    }

    override fun getLayoutInflater(): LayoutInflater {
        val inflater = super.getLayoutInflater()
        return LanvaVexLayoutInflater(inflater, this)
    }

    override fun onStart() {
        KotlinUtils.logMethod(this)
        super.onStart()
    }

    override fun onStop() {
        KotlinUtils.logMethod(this)
        startDisposable.clear()
        super.onStop()
    }

    override fun onDestroy() {
        KotlinUtils.logMethod(this)
        createDisposable.dispose()
        super.onDestroy()
    }

    fun showLoginScreen() {
        showLoginScreen(this)
    }

    protected fun requestPortrait() {

        // Orientation is not forced on API 26
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            try{
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            catch(ex : IllegalStateException) {
                // A rejected orientation request is logged instead of crashing the screen.
                KotlinUtils.logException(ex)
            }
        }
    }

    fun getLanvaVexResources() : LanvaVexResourcesKt? {
        return lanvaVexResources
    }

    fun setLanvaVexResources(lanvaVexResources: LanvaVexResourcesKt?) {
        this.lanvaVexResources = lanvaVexResources
    }

    /**
     * The resources are built lazily from the base context on the first call, then cached. They
     * are rebuilt only after setLanvaVexResources(null).
     */
    override fun getResources(): Resources {
        if(lanvaVexResources == null) {
            // The super calls read the base context's values and keep this override from recursing
            // into itself.
            val assets = super.getAssets()
            val metrics = super.getResources().displayMetrics
            val config = super.getResources().configuration
            lanvaVexResources = LanvaVexResourcesKt(assets, metrics, config)
        }
        return lanvaVexResources as Resources
    }

    companion object {
        fun showLoginScreen(activity: Activity) {
            KotlinUtils.logMethod(this)
            val component = Injector.getInstance().provideSessionComponent()
            component.getSessionRepository().cancelWork()
            val intent = LoadingActivity.newIntent()
            // Clearing the task removes the activities already in it, so back cannot return to the
            // old screen; finish also ends the caller.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
