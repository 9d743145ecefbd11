/*
 * Supplies a RegionSelectionPresenter by resolving a UserSettingsRepository from its provider and
 * passing it to RegionSelectionModule.provideRegistrationPresenter. get() uses the provider stored
 * at construction, provideInstance takes one as an argument, and proxyProvideRegistrationPresenter
 * takes the repository itself. Each of them rejects a null result from the module.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.presentation.presenter.RegionSelectionPresenter;

public final class RegionSelectionModule_ProvideRegistrationPresenterFactory implements Factory<RegionSelectionPresenter> {
  private final RegionSelectionModule module;

  private final Provider<UserSettingsRepository> userSettingsRepositoryProvider;

  public RegionSelectionModule_ProvideRegistrationPresenterFactory(RegionSelectionModule module,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider) {
    this.module = module;
    this.userSettingsRepositoryProvider = userSettingsRepositoryProvider;
  }

  @Override
  public RegionSelectionPresenter get() {
    // If the provider throws, the module method is never called. If the module returns null,
    // checkNotNull throws a NullPointerException carrying the message below.
    return Preconditions.checkNotNull(
        module.provideRegistrationPresenter(userSettingsRepositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RegionSelectionPresenter provideInstance(RegionSelectionModule module,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider) {
    return proxyProvideRegistrationPresenter(module, userSettingsRepositoryProvider.get());
  }

  /**
   * Only wraps the constructor. The provider is not resolved until get() runs, so building the
   * factory does not build the repository.
   */
  public static RegionSelectionModule_ProvideRegistrationPresenterFactory create(RegionSelectionModule module,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider) {
    return new RegionSelectionModule_ProvideRegistrationPresenterFactory(module, userSettingsRepositoryProvider);
  }

  public static RegionSelectionPresenter proxyProvideRegistrationPresenter(RegionSelectionModule module,
      UserSettingsRepository userSettingsRepository) {
    return Preconditions.checkNotNull(
        module.provideRegistrationPresenter(userSettingsRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
