/*
 * Applies each combined session and branding pair to the map screen. It sets up order state, then
 * refreshes controls to the control state derived from the user, and may open the support chat
 * popup.
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Consumer

import kotlin.Pair
import kotlin.jvm.internal.Ref

import online.lanvavex.app.DataModels.SessionData
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo

internal class SessionBrandingConsumer(
		private val activity: MapActivity,
		private val first: Ref.BooleanRef,
		private val owner: MapActivityKt
): Consumer<Pair<SessionData, BrandingInfo>> {
	override fun accept(pair: Pair<SessionData, BrandingInfo>) {
		val (session, info) = pair
		owner.setupOrderState(session.user, info)
		// The shared flag is true only on the first call and is cleared right after, so only the
		// initial refresh receives true.
		activity.refreshControlsToOrderState(owner.getControlState(session.user), session.user, first.element)
		first.element = false
		// Opens the popup only if branding enables support chat and the user has a ShowSupportChat
		// notification; a null user or notification list counts as false.
		if(info.settings.isSupportChatAvailable && session.user?.notifications?.any { it.notificationType == "ShowSupportChat" } == true)
			activity.mapPresenter.showAimeeChatPopup(activity)
	}
}
