/*
 * A zero-argument function object that returns the mobile services instance from the injector's
 * config component on each call.
 */
package online.lanvavex.app.Activities

import online.lanvavex.app.data.mobileservices.MobileServices
import online.lanvavex.app.presentation.di.Injector

internal object MobileServicesProvider: () -> MobileServices {
	override fun invoke(): MobileServices = Injector.getInstance().provideConfigComponent().mobileServices
}
