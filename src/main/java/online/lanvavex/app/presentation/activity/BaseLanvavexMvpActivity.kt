/*
 * Base MVP activity that sends the user to the loading screen if it has not run yet, logs
 * lifecycle callbacks, and serves layouts and resources through translation-aware wrappers. A
 * connectivity receiver is registered in onResume and unregistered in onPause whenever
 * getStartReceiver returns true. Subscriptions go into two containers: startDisposable is cleared
 * in onStop, and createDisposable is disposed in onDestroy.
 */
package online.lanvavex.app.presentation.activity

import android.app.Activity
import android.content.IntentFilter
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater

import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatDelegate

import com.arellomobile.mvp.MvpAppCompatActivity

import io.reactivex.disposables.CompositeDisposable

import kotlin.TypeCastException

import online.lanvavex.app.Activities.BaseLanvavexActivity
import online.lanvavex.app.Activities.LoadingActivity
import online.lanvavex.app.LanvaVexLayoutInflater
import online.lanvavex.app.LanvaVexResourcesKt
import online.lanvavex.app.NetworkConnectivityReceiver
import online.lanvavex.app.TranslationsXmlProcessor
import online.lanvavex.app.utils.KotlinUtils

abstract class BaseLanvavexMvpActivity : MvpAppCompatActivity() {

    /**
     * Built on the first getResources call and reused after that.
     */
    var lanvaVexResources: LanvaVexResourcesKt? = null

    val createDisposable = CompositeDisposable()
    /**
     * Cleared, not disposed, in onStop, so it can take new subscriptions after the activity
     * restarts.
     */
    val startDisposable = CompositeDisposable()

    /**
     * Subclasses override this to return false and skip the receiver. It must return the same
     * value in onResume and onPause, because unregistering a receiver that was never registered
     * throws.
     */
    protected open fun getStartReceiver(): Boolean = true
    private val networkConnectivityReceiver = NetworkConnectivityReceiver()

    companion object {
        init {
            // Runs once, when the class is loaded, so vector drawables can be used from resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        // Returns true after starting the loading screen and finishing this activity, so the
        // caller should stop its own setup.
        fun shouldAbort(activity: Activity): Boolean = if (!LoadingActivity.launched) {
            launchLoading(activity)
            true
        } else false

        fun launchLoading(activity: Activity) {
            activity.startActivity(LoadingActivity.newIntent())
            activity.finish()
        }
    }

    protected fun shouldAbort() = shouldAbort(this)

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        KotlinUtils.logMethod(this)
        super.onCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Runs after inflation, so the views it processes already exist.
        TranslationsXmlProcessor.processActivityXml(layoutResID, this)
    }

    override fun getLayoutInflater(): LayoutInflater {
        return LanvaVexLayoutInflater(super.getLayoutInflater(), this)
    }

    override fun onStart() {
        KotlinUtils.logMethod(this)
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        if (getStartReceiver()) {
            registerReceiver(networkConnectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    override fun onPause() {
        if (getStartReceiver()) {
            unregisterReceiver(networkConnectivityReceiver)
        }
        super.onPause()
    }

    @CallSuper
    override fun onStop() {
        KotlinUtils.logMethod(this)
        startDisposable.clear()
        super.onStop()
    }

    override fun onDestroy() {
        KotlinUtils.logMethod(this)
        // Disposed rather than cleared, because the activity is not reused after destroy.
        createDisposable.dispose()
        super.onDestroy()
    }

    fun showLoginScreen() {
        BaseLanvavexActivity.showLoginScreen(this)
    }

    // Lazily wraps the base resources so translated strings can be served
    override fun getResources(): Resources {
        if (lanvaVexResources == null) {
            // Uses the super getters to avoid calling this override again.
            lanvaVexResources = LanvaVexResourcesKt(super.getAssets(), super.getResources().displayMetrics, super.getResources().configuration)
        }
        return lanvaVexResources ?: throw TypeCastException("null cannot be cast to non-null type android.content.res.Resources")
    }

}
