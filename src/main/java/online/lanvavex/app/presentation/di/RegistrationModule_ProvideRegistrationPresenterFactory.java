/*
 * Supplies a RegistrationPresenter by gathering seven collaborators and passing them in a fixed
 * order to RegistrationModule.provideRegistrationPresenter. These are the user settings and
 * branding repositories, input validation, user registration, bank card attachment, analytics and
 * the unfinished-registration use case. The factory holds one provider per collaborator and
 * resolves all of them on each get(), so any of them is obtained again each time unless its own
 * provider reuses it. provideInstance and proxyProvideRegistrationPresenter are static routes to
 * the same call: the first takes providers and the second already-built objects. Every route
 * rejects a null presenter.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.repository.BrandingDataRepository;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.domain.interactor.AttachBankCardUseCase;
import online.lanvavex.app.domain.interactor.RegisterUserUseCase;
import online.lanvavex.app.domain.interactor.UnfinishedRegistrationUseCase;
import online.lanvavex.app.domain.interactor.ValidateRegistrationInputUseCase;
import online.lanvavex.app.presentation.presenter.RegistrationPresenter;

public final class RegistrationModule_ProvideRegistrationPresenterFactory implements Factory<RegistrationPresenter> {
  /**
   * The module whose provide method does the actual construction. It is held by reference and
   * called on every get().
   */
  private final RegistrationModule module;

  private final Provider<UserSettingsRepository> userSettingsRepositoryProvider;

  private final Provider<BrandingDataRepository> brandingDataRepositoryProvider;

  private final Provider<ValidateRegistrationInputUseCase> validateRegistrationInputUseCaseProvider;

  private final Provider<RegisterUserUseCase> registerUserUseCaseProvider;

  private final Provider<AttachBankCardUseCase> attachBankCardUseCaseProvider;

  private final Provider<AnalyticAggregator> analyticAggregatorProvider;

  private final Provider<UnfinishedRegistrationUseCase> unfinishedRegistrationUseCaseProvider;

  /**
   * The constructor arguments are only stored. No provider is invoked here, so creating this
   * factory neither resolves nor depends on the availability of any collaborator.
   */
  public RegistrationModule_ProvideRegistrationPresenterFactory(RegistrationModule module,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<BrandingDataRepository> brandingDataRepositoryProvider,
      Provider<ValidateRegistrationInputUseCase> validateRegistrationInputUseCaseProvider,
      Provider<RegisterUserUseCase> registerUserUseCaseProvider,
      Provider<AttachBankCardUseCase> attachBankCardUseCaseProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<UnfinishedRegistrationUseCase> unfinishedRegistrationUseCaseProvider) {
    this.module = module;
    this.userSettingsRepositoryProvider = userSettingsRepositoryProvider;
    this.brandingDataRepositoryProvider = brandingDataRepositoryProvider;
    this.validateRegistrationInputUseCaseProvider = validateRegistrationInputUseCaseProvider;
    this.registerUserUseCaseProvider = registerUserUseCaseProvider;
    this.attachBankCardUseCaseProvider = attachBankCardUseCaseProvider;
    this.analyticAggregatorProvider = analyticAggregatorProvider;
    this.unfinishedRegistrationUseCaseProvider = unfinishedRegistrationUseCaseProvider;
  }

  @Override
  public RegistrationPresenter get() {
    // Arguments are evaluated left to right, so the user settings repository is resolved first and
    // the unfinished-registration use case last. If any provider throws, the providers after it
    // are not called and the module is never reached.
    return Preconditions.checkNotNull(
        module.provideRegistrationPresenter(userSettingsRepositoryProvider.get(), brandingDataRepositoryProvider.get(), validateRegistrationInputUseCaseProvider.get(), registerUserUseCaseProvider.get(), attachBankCardUseCaseProvider.get(), analyticAggregatorProvider.get(), unfinishedRegistrationUseCaseProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RegistrationPresenter provideInstance(RegistrationModule module,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<BrandingDataRepository> brandingDataRepositoryProvider,
      Provider<ValidateRegistrationInputUseCase> validateRegistrationInputUseCaseProvider,
      Provider<RegisterUserUseCase> registerUserUseCaseProvider,
      Provider<AttachBankCardUseCase> attachBankCardUseCaseProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<UnfinishedRegistrationUseCase> unfinishedRegistrationUseCaseProvider) {
    // Same resolution order as get(), but the providers come from the caller instead of the
    // fields, so this can be used without constructing a factory.
    return proxyProvideRegistrationPresenter(module, userSettingsRepositoryProvider.get(), brandingDataRepositoryProvider.get(), validateRegistrationInputUseCaseProvider.get(), registerUserUseCaseProvider.get(), attachBankCardUseCaseProvider.get(), analyticAggregatorProvider.get(), unfinishedRegistrationUseCaseProvider.get());
  }

  public static RegistrationModule_ProvideRegistrationPresenterFactory create(RegistrationModule module,
      Provider<UserSettingsRepository> userSettingsRepositoryProvider,
      Provider<BrandingDataRepository> brandingDataRepositoryProvider,
      Provider<ValidateRegistrationInputUseCase> validateRegistrationInputUseCaseProvider,
      Provider<RegisterUserUseCase> registerUserUseCaseProvider,
      Provider<AttachBankCardUseCase> attachBankCardUseCaseProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<UnfinishedRegistrationUseCase> unfinishedRegistrationUseCaseProvider) {
    return new RegistrationModule_ProvideRegistrationPresenterFactory(module, userSettingsRepositoryProvider, brandingDataRepositoryProvider, validateRegistrationInputUseCaseProvider, registerUserUseCaseProvider, attachBankCardUseCaseProvider, analyticAggregatorProvider, unfinishedRegistrationUseCaseProvider);
  }

  /**
   * Takes fully built collaborators, so no provider is consulted. A caller that already holds the
   * instances can use the module's construction and still get the null check.
   */
  public static RegistrationPresenter proxyProvideRegistrationPresenter(RegistrationModule module,
      UserSettingsRepository userSettingsRepository,
      BrandingDataRepository brandingDataRepository,
      ValidateRegistrationInputUseCase validateRegistrationInputUseCase,
      RegisterUserUseCase registerUserUseCase,
      AttachBankCardUseCase attachBankCardUseCase,
      AnalyticAggregator analyticAggregator,
      UnfinishedRegistrationUseCase unfinishedRegistrationUseCase) {
    // A null return is turned into a NullPointerException with this message instead of being
    // handed to the caller.
    return Preconditions.checkNotNull(
        module.provideRegistrationPresenter(userSettingsRepository, brandingDataRepository, validateRegistrationInputUseCase, registerUserUseCase, attachBankCardUseCase, analyticAggregator, unfinishedRegistrationUseCase), "Cannot return null from a non-@Nullable @Provides method");
  }
}
