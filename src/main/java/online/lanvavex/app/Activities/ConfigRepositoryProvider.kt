/*
 * A zero-argument function object that fetches the config repository from the injector's config
 * component on every invocation.
 */
package online.lanvavex.app.Activities

import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.presentation.di.Injector

internal object ConfigRepositoryProvider: () -> ConfigRepository {
		override fun invoke(): ConfigRepository = Injector.getInstance().provideConfigComponent().configRepository
}
