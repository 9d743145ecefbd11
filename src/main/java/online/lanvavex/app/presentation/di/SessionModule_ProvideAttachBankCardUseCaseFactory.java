/*
 * Supplies an AttachBankCardUseCase by resolving five collaborators and passing them in order to
 * SessionModule.provideAttachBankCardUseCase: a RestApi, an AnalyticAggregator, a
 * SessionRepository, a BankCardsRepository and a LocationService. The bank card operations factory
 * takes a Provider of AttachBankCardUseCase, so a use case built here can feed that interactor.
 * Each route into the module, the instance get() or the static methods, ends in a check that
 * refuses a null result.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.LocationService;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.BankCardsRepository;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.domain.interactor.AttachBankCardUseCase;

public final class SessionModule_ProvideAttachBankCardUseCaseFactory implements Factory<AttachBankCardUseCase> {
  private final SessionModule module;

  private final Provider<RestApi> restApiProvider;

  private final Provider<AnalyticAggregator> analyticAggregatorProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<BankCardsRepository> bankCardsRepositoryProvider;

  /**
   * The location service provider, resolved last. Like the others it is only called inside get()
   * or provideInstance, never at construction.
   */
  private final Provider<LocationService> locationServiceProvider;

  public SessionModule_ProvideAttachBankCardUseCaseFactory(SessionModule module,
      Provider<RestApi> restApiProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<BankCardsRepository> bankCardsRepositoryProvider,
      Provider<LocationService> locationServiceProvider) {
    this.module = module;
    this.restApiProvider = restApiProvider;
    this.analyticAggregatorProvider = analyticAggregatorProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.bankCardsRepositoryProvider = bankCardsRepositoryProvider;
    this.locationServiceProvider = locationServiceProvider;
  }

  @Override
  public AttachBankCardUseCase get() {
    // Calls happen left to right: the REST API is resolved before analytics, session, bank cards
    // and location, and an exception from one stops the rest. Nothing is kept between calls, so
    // repeated get() calls reach the module each time.
    return Preconditions.checkNotNull(
        module.provideAttachBankCardUseCase(restApiProvider.get(), analyticAggregatorProvider.get(), sessionRepositoryProvider.get(), bankCardsRepositoryProvider.get(), locationServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static twin of get() that reads the providers from its parameters instead of fields, with the
   * same order and null check.
   */
  public static AttachBankCardUseCase provideInstance(SessionModule module,
      Provider<RestApi> restApiProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<BankCardsRepository> bankCardsRepositoryProvider,
      Provider<LocationService> locationServiceProvider) {
    return proxyProvideAttachBankCardUseCase(module, restApiProvider.get(), analyticAggregatorProvider.get(), sessionRepositoryProvider.get(), bankCardsRepositoryProvider.get(), locationServiceProvider.get());
  }

  public static SessionModule_ProvideAttachBankCardUseCaseFactory create(SessionModule module,
      Provider<RestApi> restApiProvider,
      Provider<AnalyticAggregator> analyticAggregatorProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<BankCardsRepository> bankCardsRepositoryProvider,
      Provider<LocationService> locationServiceProvider) {
    return new SessionModule_ProvideAttachBankCardUseCaseFactory(module, restApiProvider, analyticAggregatorProvider, sessionRepositoryProvider, bankCardsRepositoryProvider, locationServiceProvider);
  }

  /**
   * Accepts resolved instances and applies no check to them. Only the module's return value is
   * tested for null.
   */
  public static AttachBankCardUseCase proxyProvideAttachBankCardUseCase(SessionModule module,
      RestApi restApi,
      AnalyticAggregator analyticAggregator,
      SessionRepository sessionRepository,
      BankCardsRepository bankCardsRepository,
      LocationService locationService) {
    return Preconditions.checkNotNull(
        module.provideAttachBankCardUseCase(restApi, analyticAggregator, sessionRepository, bankCardsRepository, locationService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
