/*
 * A zero-argument function object that looks up the branding data repository in the injector's
 * config component each time it is invoked.
 */
package online.lanvavex.app.Activities

import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.presentation.di.Injector

internal object BrandingDataRepositoryProvider: () -> BrandingDataRepository {
	override fun invoke(): BrandingDataRepository = Injector.getInstance().provideConfigComponent().brandingDataRepository
}
