/*
 * Each call fetches the branding data repository from the config component of the injector's
 * shared instance; nothing is cached in this object.
 */
package online.lanvavex.app.presentation.activity

import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.presentation.di.Injector

internal object BrandingDataRepositoryProvider : () -> BrandingDataRepository {

    override fun invoke() = Injector.getInstance().provideConfigComponent().brandingDataRepository
}
