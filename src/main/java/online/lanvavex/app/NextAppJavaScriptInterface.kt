/*
 * Gives JavaScript in a WebView access to app, device, session, branding, location and translation
 * data, and lets the page move between native screens. WebView calls these methods on its bridge
 * thread, not the main thread. Most getters fetch data through Injector components on every call
 * and return it as JSON text. They return null, or an empty string for translations, when nothing
 * is available. The navigation methods cast the constructor's context to Activity, so it must be
 * an Activity. The methods that close the screen call beforeActivityFinish first and then
 * finish().
 */
package online.lanvavex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface

import com.google.gson.Gson

import online.lanvavex.app.Activities.PasswordLoginActivity
import online.lanvavex.app.DataModels.brandinginfo.AuthMode
import online.lanvavex.app.presentation.activity.BankCardsActivity
import online.lanvavex.app.presentation.activity.SmsLoginActivity
import online.lanvavex.app.presentation.di.Injector

import org.json.JSONObject

/**
 * Javascript interface для NextApp
 */
class NextAppJavaScriptInterface(
    private val context: Context
) {

    /**
     * Версия приложения
     */
    @JavascriptInterface
    fun getAppVersion(): String = "22.5125"

    /**
     * Уникальный идентификатор устройства, с которого запущено приложение.
     * Используется [Settings.Secure.ANDROID_ID].
     */
    @JavascriptInterface
    fun getDeviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Брендинговые настройки приложения
     */
    @JavascriptInterface
    fun getBrandingSettings(): String? {
        // Returns null while no branding info is cached, so the page gets null rather than a JSON
        // object.
        return Injector.getInstance()
            .provideConfigComponent()
            .brandingDataRepository
            .getCachedBrandingInfo()
            ?.let {
                // Gson serializes the cached object's fields as they stand, using a new Gson
                // instance on each call.
                Gson().toJson(it)
            }
    }

    /**
     * Ключ для сборочной цели (lanvavex)
     */
    @JavascriptInterface
    fun getTargetName(): String = "lanvavex"

    /**
     * Показывать ли коды переводов вместо текстов
     */
    @JavascriptInterface
    fun showTranslationCodes(): Boolean {
        // Read from the settings repository on each call, so a changed setting shows on the page's
        // next query.
        return Injector.getInstance()
            .provideApplicationComponent()
            .userSettingsRepository
            .isShowTranslationCodes
    }

    /**
     * Производитель и модель устройства
     */
    @JavascriptInterface
    fun getDeviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * Уровень API системы
     */
    @JavascriptInterface
    fun getPlatformVersion(): String = Build.VERSION.SDK_INT.toString()

    /**
     * Тип устройства
     */
    @JavascriptInterface
    fun getPlatformType(): String = "Android"

    /**
     * ИД сессии
     */
    @JavascriptInterface
    fun getSessionId(): String {
        return Injector.getInstance()
            .provideApplicationComponent()
            .userSettingsRepository
            .sessionId
    }

    /**
     * Получить информацию по текущему пользователю из сессии.
     */
    @JavascriptInterface
    fun getUserState(): String? {
        // Null when the session repository holds no user data; otherwise the user object is
        // serialized with Gson.
        return Injector.getInstance()
            .provideSessionComponent()
            .sessionRepository
            .getUserData()
            ?.let { userData -> Gson().toJson(userData) }
    }

    /**
     * Последнее известное местоположение по GPS, либо null
     */
    @JavascriptInterface
    fun getLocation(): String? {
        // A SecurityException, thrown when location permission is missing, is caught and turned
        // into null. A missing fix also gives null. A fix gives text such as
        // {"lat":55.75,"lon":37.61}.
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only the GPS provider's cached fix is read, so no new location request is started.
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
                JSONObject().also { obj ->
                    obj.put("lat", it.latitude)
                    obj.put("lon", it.longitude)
                }.toString()
            }
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Таблица переводов
     */
    @JavascriptInterface
    fun getTranslations(): String {
        // The cached map is copied into a MutableMap<Any, Any> for JSONObject. A null cache value
        // gives "", while an empty map gives "{}".
        return TranslationTable.cache.value?.let {
            val translations: MutableMap<Any, Any> = mutableMapOf()
            it.forEach { (key, value) ->
                translations[key] = value
            }
            JSONObject(translations).toString()
        } ?: ""
    }

    /**
     * Закрыть экран и вернуться к карте
     */
    @JavascriptInterface
    fun goToCarsMapScreen() {
        // A failed cast throws ClassCastException to the caller, because this method has no catch,
        // unlike goToBankCardsScreen.
        val activity = context as Activity
        beforeActivityFinish()
        activity.finish()
    }

    /**
     * Переход на страницу с привязкой карт
     */
    @JavascriptInterface
    fun goToBankCardsScreen() {
        // Any failure, including the cast or the activity start, is only logged, so the page gets
        // no error back.
        try {
            val activity = context as Activity
            val intent = Intent(activity, BankCardsActivity::class.java)
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e("lanvavex", "", e)
        }
    }

    /**
     * Переход на экран входа
     */
    @JavascriptInterface
    fun goToLoginScreen() {
        // Without cached branding the login mode is unknown, so the method returns without
        // navigating and keeps the current screen open.
        val brandingInfo =
            Injector.getInstance().provideConfigComponent()
                .brandingDataRepository.getCachedBrandingInfo() ?: return

        // This when is an expression with no else, so it must cover every AuthMode value; a new
        // mode needs a branch here.
        val clazz = when (brandingInfo.authentication.authenticationMode) {
            AuthMode.Sms -> SmsLoginActivity::class.java
            AuthMode.Password -> PasswordLoginActivity::class.java
        }

        val intent = Intent(context, clazz)
        // NEW_TASK allows starting from a non-Activity context. CLEAR_TOP with SINGLE_TOP reuses a
        // login activity already in the task and removes the activities above it, instead of
        // stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(intent)

        // The current screen is closed only after the login activity has been started.
        val activity = context as Activity
        beforeActivityFinish()
        activity.finish()
    }

    /**
     * Вернуться назад
     */
    @JavascriptInterface
    fun goBack() {
        val activity = context as Activity
        beforeActivityFinish()
        activity.finish()
    }

    // Обновляет данные карты перед закрытием экрана
    fun beforeActivityFinish() {
        // Has no @JavascriptInterface, so the page cannot call it; the three closing methods call
        // it before finish() so the map data is refreshed.
        Injector.getInstance()
            .provideMapComponent()
            .mapPresenter
            .refreshData("NextApp")
    }
}
