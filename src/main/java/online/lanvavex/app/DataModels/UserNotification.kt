package online.lanvavex.app.DataModels

data class UserNotification (
        @JvmField var message: String = "",
        @JvmField var notificationType: String = ""
)
