/*
 * Supplies a BankCardsRepository by resolving a RestApi and passing it to
 * SessionModule.provideBankCardsRepository. get() uses the stored provider, provideInstance a
 * given provider, and proxyProvideBankCardsRepository a given RestApi.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.repository.BankCardsRepository;

public  final class SessionModule_ProvideBankCardsRepositoryFactory implements Factory<BankCardsRepository> {
  private final SessionModule module;

  private final Provider<RestApi> restApiProvider;

  public SessionModule_ProvideBankCardsRepositoryFactory(SessionModule module,
      Provider<RestApi> restApiProvider) {
    this.module = module;
    this.restApiProvider = restApiProvider;
  }

  @Override
  public BankCardsRepository get() {
    // The RestApi provider is asked on every call, and the module is asked for the repository each
    // time. A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideBankCardsRepository(restApiProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BankCardsRepository provideInstance(SessionModule module,
      Provider<RestApi> restApiProvider) {
    return proxyProvideBankCardsRepository(module, restApiProvider.get());
  }

  /**
   * Creates the factory without touching the RestApi provider.
   */
  public static SessionModule_ProvideBankCardsRepositoryFactory create(SessionModule module,
      Provider<RestApi> restApiProvider) {
    return new SessionModule_ProvideBankCardsRepositoryFactory(module, restApiProvider);
  }

  public static BankCardsRepository proxyProvideBankCardsRepository(SessionModule module,
      RestApi restApi) {
    return Preconditions.checkNotNull(
        module.provideBankCardsRepository(restApi), "Cannot return null from a non-@Nullable @Provides method");
  }
}
