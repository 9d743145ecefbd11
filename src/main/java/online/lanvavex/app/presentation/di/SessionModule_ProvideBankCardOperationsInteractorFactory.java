/*
 * Supplies a BankCardOperationsInteractor by resolving a BankCardsRepository, an
 * AttachBankCardUseCase and a SessionRepository and passing them to
 * SessionModule.provideBankCardOperationsInteractor. Three routes reach it: the field-backed
 * get(), the static provideInstance taking providers, and the static
 * proxyProvideBankCardOperationsInteractor taking instances. All three end in the module call and
 * its null check.
 */
package online.lanvavex.app.presentation.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.data.repository.BankCardsRepository;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.domain.interactor.AttachBankCardUseCase;
import online.lanvavex.app.domain.interactor.BankCardOperationsInteractor;

public  final class SessionModule_ProvideBankCardOperationsInteractorFactory implements Factory<BankCardOperationsInteractor> {
  private final SessionModule module;

  private final Provider<BankCardsRepository> bankCardsRepositoryProvider;

  /**
   * Resolved between the bank cards and session providers. Whatever work its own get() does
   * happens inside this factory's get().
   */
  private final Provider<AttachBankCardUseCase> attachBankCardUseCaseProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  public SessionModule_ProvideBankCardOperationsInteractorFactory(SessionModule module,
      Provider<BankCardsRepository> bankCardsRepositoryProvider,
      Provider<AttachBankCardUseCase> attachBankCardUseCaseProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    this.module = module;
    this.bankCardsRepositoryProvider = bankCardsRepositoryProvider;
    this.attachBankCardUseCaseProvider = attachBankCardUseCaseProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
  }

  @Override
  public BankCardOperationsInteractor get() {
    // The order of resolution is bank cards repository, attach-card use case, then session
    // repository. If one throws, the rest are skipped and the module is not called. A null
    // interactor from the module raises a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideBankCardOperationsInteractor(bankCardsRepositoryProvider.get(), attachBankCardUseCaseProvider.get(), sessionRepositoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static BankCardOperationsInteractor provideInstance(SessionModule module,
      Provider<BankCardsRepository> bankCardsRepositoryProvider,
      Provider<AttachBankCardUseCase> attachBankCardUseCaseProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    return proxyProvideBankCardOperationsInteractor(module, bankCardsRepositoryProvider.get(), attachBankCardUseCaseProvider.get(), sessionRepositoryProvider.get());
  }

  /**
   * Only stores the module and providers; none of them is resolved until get() runs.
   */
  public static SessionModule_ProvideBankCardOperationsInteractorFactory create(SessionModule module,
      Provider<BankCardsRepository> bankCardsRepositoryProvider,
      Provider<AttachBankCardUseCase> attachBankCardUseCaseProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    return new SessionModule_ProvideBankCardOperationsInteractorFactory(module, bankCardsRepositoryProvider, attachBankCardUseCaseProvider, sessionRepositoryProvider);
  }

  public static BankCardOperationsInteractor proxyProvideBankCardOperationsInteractor(SessionModule module,
      BankCardsRepository bankCardsRepository,
      AttachBankCardUseCase attachBankCardUseCase,
      SessionRepository sessionRepository) {
    // The instances reach the module unchanged and unchecked. Only the interactor it returns must
    // be non-null.
    return Preconditions.checkNotNull(
        module.provideBankCardOperationsInteractor(bankCardsRepository, attachBankCardUseCase, sessionRepository), "Cannot return null from a non-@Nullable @Provides method");
  }
}
