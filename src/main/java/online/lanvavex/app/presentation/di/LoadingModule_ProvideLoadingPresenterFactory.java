/*
 * Supplies a LoadingPresenter by pulling nine collaborators from providers and handing them to
 * LoadingModule.provideLoadingPresenter. The collaborators are config, user settings and session
 * repositories, an app update check, analytics, a car Bluetooth controller, branding data, SMS
 * sign-in and push. Several of these types, such as ConfigRepository, BrandingDataRepository and
 * PushService, are the ones the ConfigModule factories in this package produce. The constructor
 * and create only store the module and providers. get forwards to provideInstance, which resolves
 * every provider in declaration order, and then to proxyProvideLoadingPresenter, which calls the
 * module and rejects a null presenter.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.carBluetooth.CarBluetoothController;
import online.lanvavex.app.data.push.PushService;
import online.lanvavex.app.data.repository.BrandingDataRepository;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.domain.interactor.CheckForAppUpdateUseCase;
import online.lanvavex.app.domain.interactor.SmsSignInInteractor;
import online.lanvavex.app.presentation.presenter.LoadingPresenter;

public final class LoadingModule_ProvideLoadingPresenterFactory implements Factory<LoadingPresenter> {
  /**
   * Unlike the other factories in this package, this one delegates to LoadingModule rather than
   * ConfigModule.
   */
  private final LoadingModule module;

  private final Provider<ConfigRepository> configRepositoryProvider;

  private final Provider<UserSettingsRepository> userSettingsRepositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<CheckForAppUpdateUseCase> checkForAppUpdateUseCaseProvider;

  private final Provider<AnalyticAggregator> analyticAggregatorProvider;

  private final Provider<CarBluetoothController> carBluetoothControllerProvider;

  private final Provider<BrandingDataRepository> brandingDataRepositoryProvider;

  private final Provider<SmsSignInInteractor> smsSignInInteractorProvider;

  private final Provider<PushService> pushServiceProvider;

  /**
   * All ten arguments are only stored; a provider whose dependencies cannot be built fails later,
   * inside get, not here.
   */
  public LoadingModule_ProvideLoadingPresenterFactory(LoadingModule module,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<CheckForAppUpdateUseCase> checkForAppUpdateUseCaseProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<CarBluetoothController> carBluetoothControllerProvider,
      Provider<BrandingDataRepository> brandingDataRepositoryProvider,
      Provider<SmsSignInInteractor> smsSignInInteractorProvider,
      Provider<PushService> pushServiceProvider) {
    this.module = module;
    this.configRepositoryProvider = configRepositoryProvider;
    this.userSettingsRepositoryProvider = userSettingsRepositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.checkForAppUpdateUseCaseProvider = checkForAppUpdateUseCaseProvider;
    this.analyticAggregatorProvider = analyticAggregatorProvider;
    this.carBluetoothControllerProvider = carBluetoothControllerProvider;
    this.brandingDataRepositoryProvider = brandingDataRepositoryProvider;
    this.smsSignInInteractorProvider = smsSignInInteractorProvider;
    this.pushServiceProvider = pushServiceProvider;
  }

  /**
   * Every call returns whatever provideLoadingPresenter gives for freshly resolved dependencies.
   * Nothing is cached, so calling get twice reaches the module twice, and each call yields a new
   * presenter only if the module builds one each time.
   */
  @Override
  public LoadingPresenter get() {
    return provideInstance(module, configRepositoryProvider, userSettingsRepositoryProvider, sessionRepositoryProvider, checkForAppUpdateUseCaseProvider, analyticAggregatorProvider, carBluetoothControllerProvider, brandingDataRepositoryProvider, smsSignInInteractorProvider, pushServiceProvider);
  }

  /**
   * Static so the same resolution step can run without a factory instance, given a module and the
   * nine providers.
   */
  public static LoadingPresenter provideInstance(LoadingModule module,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<CheckForAppUpdateUseCase> checkForAppUpdateUseCaseProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<CarBluetoothController> carBluetoothControllerProvider,
      Provider<BrandingDataRepository> brandingDataRepositoryProvider,
      Provider<SmsSignInInteractor> smsSignInInteractorProvider,
      Provider<PushService> pushServiceProvider) {
    // Resolution runs left to right from configRepository to pushService; an exception from any
    // provider leaves the remaining ones unqueried and the module uncalled.
    return proxyProvideLoadingPresenter(module, configRepositoryProvider.get(), userSettingsRepositoryProvider.get(), sessionRepositoryProvider.get(), checkForAppUpdateUseCaseProvider.get(), analyticAggregatorProvider.get(), carBluetoothControllerProvider.get(), brandingDataRepositoryProvider.get(), smsSignInInteractorProvider.get(), pushServiceProvider.get());
  }

  /**
   * Equivalent to the constructor, taking the same ten arguments in the same order.
   */
  public static LoadingModule_ProvideLoadingPresenterFactory create(LoadingModule module,
      Provider<ConfigRepository> configRepositoryProvider,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<CheckForAppUpdateUseCase> checkForAppUpdateUseCaseProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<CarBluetoothController> carBluetoothControllerProvider,
      Provider<BrandingDataRepository> brandingDataRepositoryProvider,
      Provider<SmsSignInInteractor> smsSignInInteractorProvider,
      Provider<PushService> pushServiceProvider) {
    return new LoadingModule_ProvideLoadingPresenterFactory(module, configRepositoryProvider, userSettingsRepositoryProvider, sessionRepositoryProvider, checkForAppUpdateUseCaseProvider, analyticAggregatorProvider, carBluetoothControllerProvider, brandingDataRepositoryProvider, smsSignInInteractorProvider, pushServiceProvider);
  }

  /**
   * Can be called directly with already-resolved dependencies, bypassing the providers; the
   * argument order must match the module method's parameter list, which here maps one to one onto
   * the types above.
   */
  public static LoadingPresenter proxyProvideLoadingPresenter(LoadingModule instance,
      ConfigRepository configRepository, UserSettingsRepository userSettingsRepository,
      SessionRepository sessionRepository,
      CheckForAppUpdateUseCase checkForAppUpdateUseCase,
      AnalyticAggregator analyticAggregator,
      CarBluetoothController carBluetoothController,
      BrandingDataRepository brandingDataRepository,
      SmsSignInInteractor smsSignInInteractor, PushService pushService) {
    // A null presenter from the module becomes a NullPointerException carrying this message, so
    // get never returns null.
    return Preconditions.checkNotNull(instance.provideLoadingPresenter(configRepository, userSettingsRepository, sessionRepository, checkForAppUpdateUseCase, analyticAggregator, carBluetoothController, brandingDataRepository, smsSignInInteractor, pushService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
