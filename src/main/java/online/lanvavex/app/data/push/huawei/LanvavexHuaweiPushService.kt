/*
 * Receives Huawei Push Kit messages and handles them like the Firebase messaging service: a
 * notification payload becomes a system notification that opens LoadingActivity, and
 * Radar.CarFound messages refresh user data. It also reads a carId from the data map, publishes it
 * on the companion carFoundRelay, and starts LoadingActivity if it has not launched. New tokens go
 * to PushService and AppsFlyer. Injection runs in the init block at construction.
 */
package online.lanvavex.app.data.push.huawei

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
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import com.jakewharton.rxrelay2.BehaviorRelay

import javax.inject.Inject

import online.lanvavex.app.Activities.LoadingActivity
import online.lanvavex.app.R
import online.lanvavex.app.data.push.PushService
import online.lanvavex.app.data.repository.SessionRepository
import online.lanvavex.app.presentation.di.Injector

class LanvavexHuaweiPushService : HmsMessageService() {

    companion object {
        /**
         * A BehaviorRelay replays its latest carId to each new subscriber, so a screen that
         * subscribes after the push still receives it.
         */
        var carFoundRelay: BehaviorRelay<String> = BehaviorRelay.create()
    }

    @JvmField
    @Inject
    var pushService: PushService? = null

    @JvmField
    @Inject
    var sessionRepository: SessionRepository? = null

    init {
        Injector.getInstance().provideSessionComponent().inject(this)
    }

    /**
     * The steps run in this order: log, post the notification, publish carId, then refresh user
     * data for Radar.CarFound.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.d("lanvavex", "${LanvavexHuaweiPushService::class.java.simpleName} From: ${remoteMessage?.from}")

        // Check if message contains a data payload.
        if (remoteMessage?.data?.isNotEmpty()!!) {
            Log.d("lanvavex", "${LanvavexHuaweiPushService::class.java.simpleName}Message data payload: " + remoteMessage!!.data)
        }

        // Check if message contains a notification payload.
        if (remoteMessage!!.notification != null) {
            Log.d("lanvavex", "${LanvavexHuaweiPushService::class.java.simpleName}Message Notification Body: ${remoteMessage.notification!!.body}")
            sendNotification(remoteMessage.notification!!)
        }

        // dataOfMap gives the data payload as a map; for example, {carId: 42} publishes "42",
        // while a missing or empty carId does nothing.
        val carId = remoteMessage.dataOfMap["carId"]
        if (!carId.isNullOrEmpty()) {
            carFoundRelay.accept(carId)
            if (!LoadingActivity.launched)
                // A service is not an activity, so starting one requires FLAG_ACTIVITY_NEW_TASK;
                // this runs only while LoadingActivity.launched is false.
                startActivity(LoadingActivity.newIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        if (remoteMessage.dataOfMap["messageType"] == "Radar.CarFound") {
            // Throws if sessionRepository was not injected.
            sessionRepository!!.refreshUserData()
        }
    }

    private fun sendNotification(notification: RemoteMessage.Notification) {
        val intent = LoadingActivity.newIntent()
        intent.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The setup matches the Firebase service: CLEAR_TASK combined with NEW_TASK opens
            // LoadingActivity in a fresh task, and the fixed notify ID 0 makes each notification
            // replace the last one.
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

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }

    override fun onNewToken(s: String?) {
        Log.d("lanvavex", "Refreshed token")
        // Unlike the Firebase service, a null token or a missing pushService throws here, before
        // AppsFlyer's uninstall token is updated.
        pushService!!.registerToken(s!!)

        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, s)
    }
}
