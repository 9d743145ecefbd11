/*
 * Receives Firebase Cloud Messaging pushes and turns them into app actions. A notification payload
 * becomes a system notification that opens LoadingActivity. A Radar.CarFound message type
 * refreshes user data through SessionRepository, and a capcha data value goes to subscribers of
 * captchaRelay. New tokens are registered through PushService and passed to AppsFlyer. Both
 * dependencies are injected in the init block, before Android calls any callback.
 */
package online.lanvavex.app.data.push.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay

import javax.inject.Inject

import online.lanvavex.app.Activities.LoadingActivity
import online.lanvavex.app.R
import online.lanvavex.app.data.push.PushService
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.presentation.di.Injector

class LanvavexFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        var carFoundRelay: BehaviorRelay<String> = BehaviorRelay.create()
        /**
         * A PublishRelay holds no value, so a captcha that arrives while nothing is subscribed is
         * dropped; because it sits in the companion object, every service instance shares it.
         */
        var captchaRelay: PublishRelay<String> = PublishRelay.create()
    }

    @JvmField
    @Inject
    var pushService: PushService? = null

    @JvmField
    @Inject
    var sessionRepository: SessionRepository? = null

    /**
     * Runs at construction, so pushService and sessionRepository are set before onMessageReceived
     * or onNewToken runs.
     */
    init {
        Injector.getInstance().provideSessionComponent().inject(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("lanvavex", "${LanvavexFirebaseMessagingService::class.java.simpleName} From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d("lanvavex", "${LanvavexFirebaseMessagingService::class.java.simpleName}Message data payload: " + remoteMessage.data)
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d("lanvavex", "${LanvavexFirebaseMessagingService::class.java.simpleName}Message Notification Body: ${it.body}")
            sendNotification(it)
        }

        // Example: data {messageType: Radar.CarFound} refreshes user data after any notification
        // has been posted; if sessionRepository was not injected, the !! throws here.
        if (remoteMessage.data["messageType"] == "Radar.CarFound") {
            sessionRepository!!.refreshUserData()
        }

        // Absent or empty values are skipped, so only a non-empty capcha string such as "abc"
        // reaches captchaRelay.
        if (!remoteMessage.data["capcha"].isNullOrEmpty()) {
            captchaRelay.accept(remoteMessage.data["capcha"]!!)
        }
    }

    private fun sendNotification(notification: RemoteMessage.Notification) {
        val intent = LoadingActivity.newIntent()
        intent.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // CLEAR_TASK combined with NEW_TASK makes a tap start LoadingActivity in a fresh task
            // and discards the activities already in it.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.notification_channel_id_default)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_directions_car)
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .setContentTitle(notification.title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentText(notification.body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(NotificationCompat.BigTextStyle())
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channel use for android 8.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                    getString(R.string.notification_channel_name_main),
                    NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Because the ID is fixed at 0, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        Log.d("lanvavex", "Refreshed token")
        // If injection left pushService null, registration is skipped, but AppsFlyer's uninstall
        // token is still updated.
        pushService?.registerToken(token)

        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
    }
}
