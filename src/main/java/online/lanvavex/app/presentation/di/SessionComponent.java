/*
 * Holds one user session's object graph. Each repository and interactor is created once per
 * component through DoubleCheck and kept in a package-visible provider field, so screen components
 * built from this session share those instances. The constructor wires these providers so that
 * each comes after the providers it receives, starting with the session repository, which three
 * later providers and several presenters read. The new... helpers build a fresh use case on each
 * call. The presenter getters build a fresh presenter around the shared instances. The two inject
 * methods fill push service fields from the config part and the session.
 */
package online.lanvavex.app.presentation.di;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.data.push.firebase.LanvavexFirebaseMessagingService;
import online.lanvavex.app.data.push.huawei.LanvavexHuaweiPushService;
import online.lanvavex.app.data.repository.BankCardsRepository;
import online.lanvavex.app.data.repository.CarsRepository;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.data.repository.FuelStationRepository;
import online.lanvavex.app.data.repository.OrdersRepository;
import online.lanvavex.app.data.repository.PlacesRepository;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.data.repository.ZonesRepository;
import online.lanvavex.app.domain.interactor.AttachBankCardUseCase;
import online.lanvavex.app.domain.interactor.BankCardOperationsInteractor;
import online.lanvavex.app.domain.interactor.CarBookingInteractor;
import online.lanvavex.app.domain.interactor.CheckPenaltyUseCase;
import online.lanvavex.app.domain.interactor.LoginInteractor;
import online.lanvavex.app.domain.interactor.LogoutUseCase;
import online.lanvavex.app.domain.interactor.PayDebtUseCase;
import online.lanvavex.app.domain.interactor.RateAppInteractor;
import online.lanvavex.app.domain.interactor.SmsSignInInteractor;
import online.lanvavex.app.location.LocationFragmentPresenter;
import online.lanvavex.app.presentation.presenter.BankCardsPresenter;
import online.lanvavex.app.presentation.presenter.PersonalDataPresenterLK;
import online.lanvavex.app.presentation.presenter.ProfilePresenter;
import online.lanvavex.app.presentation.presenter.PromoPresenter;
import online.lanvavex.app.presentation.presenter.RateAppPresenter;
import online.lanvavex.app.presentation.presenter.RateSelectPresenter;
import online.lanvavex.app.presentation.presenter.RefuelingPresenter;
import online.lanvavex.app.presentation.presenter.SmsLoginPresenter;
import online.lanvavex.app.presentation.presenter.SmsVerificationPresenter;
import online.lanvavex.app.presentation.presenter.VoucherPresenter;

/**
 * What belongs to the user's session: the session itself, the repositories and use cases over the
 * backend, and the presenters of the screens that need nothing more. Presenters are new on each
 * call; Moxy keeps them.
 */
public final class SessionComponent {

    /**
     * The config part this session was made from. Its backend service provider feeds every
     * repository provider built in the constructor.
     */
    final ConfigComponent config;
    /**
     * Taken from config.app in the constructor, so the session always uses the same application
     * component as its config part.
     */
    final ApplicationComponent app;
    /**
     * Wrapped in DoubleCheck, so there is one session repository per component.
     * getSessionRepository, the use cases and the presenters all receive that instance.
     */
    final Provider<SessionRepository> sessionRepositoryProvider;
    /**
     * These six repository providers each take only the backend service, and each is cached per
     * component.
     */
    final Provider<ZonesRepository> zonesRepositoryProvider;
    final Provider<CarsRepository> carsRepositoryProvider;
    final Provider<PlacesRepository> placesRepositoryProvider;
    final Provider<FuelStationRepository> fuelStationRepositoryProvider;
    final Provider<OrdersRepository> ordersRepositoryProvider;
    final Provider<BankCardsRepository> bankCardsRepositoryProvider;
    /**
     * Shared by the map and registration screens and by the bank card operations interactor, so
     * all of them use one attach card use case instance.
     */
    final Provider<AttachBankCardUseCase> attachBankCardUseCaseProvider;
    /**
     * Read only by getBankCardsPresenter.
     */
    final Provider<BankCardOperationsInteractor> bankCardOperationsInteractorProvider;
    /**
     * getSignInPresenter and getSmsVerificationPresenter both receive this same cached instance.
     */
    final Provider<SmsSignInInteractor> smsSignInInteractorProvider;

    /**
     * Each provider is assigned only after the providers it receives, because Java rejects reading
     * a blank final field by name before it is assigned. For example,
     * attachBankCardUseCaseProvider needs sessionRepositoryProvider and
     * bankCardsRepositoryProvider to be set first.
     */
    SessionComponent(ConfigComponent config, SessionModule module, SessionDomainModule domainModule) {
        this.config = config;
        this.app = config.app;
        // Nothing is built yet: the session repository is created on the first get, from the
        // network executor, backend, user settings, push service and analytics providers.
        sessionRepositoryProvider = DoubleCheck.provider(SessionModule_ProvideSessionRepositoryFactory.create(module,
                app.networkExecutorProvider, config.backendServiceProvider, app.userSettingsRepositoryProvider,
                config.pushServiceProvider, app.analyticAggregatorProvider));
        zonesRepositoryProvider = DoubleCheck.provider(SessionModule_ProvideZonesRepositoryFactory.create(module, config.backendServiceProvider));
        carsRepositoryProvider = DoubleCheck.provider(SessionModule_ProvideCarsRepositoryFactory.create(module, config.backendServiceProvider));
        placesRepositoryProvider = DoubleCheck.provider(SessionModule_ProvidePlacesRepositoryFactory.create(module, config.backendServiceProvider));
        fuelStationRepositoryProvider = DoubleCheck.provider(
                SessionModule_ProvideFuelStationRepositoryFactory.create(module, config.backendServiceProvider));
        ordersRepositoryProvider = DoubleCheck.provider(SessionModule_ProvideOrdersRepositoryFactory.create(module, config.backendServiceProvider));
        bankCardsRepositoryProvider = DoubleCheck.provider(
                SessionModule_ProvideBankCardsRepositoryFactory.create(module, config.backendServiceProvider));
        // Receives providers, not values, so the session and bank cards repositories it gets on
        // first use are the cached instances above.
        attachBankCardUseCaseProvider = DoubleCheck.provider(SessionModule_ProvideAttachBankCardUseCaseFactory.create(module,
                config.backendServiceProvider, app.analyticAggregatorProvider, sessionRepositoryProvider,
                bankCardsRepositoryProvider, app.locationServiceProvider));
        // Reuses the cached attach card use case instead of making a second one.
        bankCardOperationsInteractorProvider = DoubleCheck.provider(SessionModule_ProvideBankCardOperationsInteractorFactory.create(module,
                bankCardsRepositoryProvider, attachBankCardUseCaseProvider, sessionRepositoryProvider));
        // Comes from SessionDomainModule rather than SessionModule, but is cached per component in
        // the same way.
        smsSignInInteractorProvider = DoubleCheck.provider(SessionDomainModule_ProvideSignInInteractorFactory.create(domainModule,
                config.backendServiceProvider, sessionRepositoryProvider, app.userSettingsRepositoryProvider,
                app.analyticAggregatorProvider));
    }

    public SessionRepository getSessionRepository() {
        return sessionRepositoryProvider.get();
    }

    /**
     * Delegates to the config part; nothing is cached in this class.
     */
    public ConfigRepository getConfigRepository() {
        return config.getConfigRepository();
    }


    /**
     * Returns a new interactor on each call, built around the shared session repository, the
     * backend, and the app's location service and user settings. MapComponent and
     * getRefuelingPresenter each get their own.
     */
    CarBookingInteractor newCarBookingInteractor() {
        return new CarBookingInteractor(getSessionRepository(), config.getBackendService(), app.locationServiceProvider.get(),
                app.getUserSettingsRepository());
    }

    /**
     * Builds a fresh use case per call, so the map and bank cards screens hold separate
     * PayDebtUseCase instances.
     */
    PayDebtUseCase newPayDebtUseCase() {
        return new PayDebtUseCase(config.getBackendService());
    }

    /**
     * Combines the shared session repository with the cached zones repository.
     */
    CheckPenaltyUseCase newCheckPenaltyUseCase() {
        return new CheckPenaltyUseCase(getSessionRepository(), zonesRepositoryProvider.get());
    }

    /**
     * Also takes the push service from the config part. MapComponent and
     * getPersonalDataPresenterLK each get a separate instance.
     */
    LogoutUseCase newLogoutUseCase() {
        return new LogoutUseCase(config.getBackendService(), getSessionRepository(), config.pushServiceProvider.get());
    }

    /**
     * Reads only user settings. OrderCompleteComponent and getRateAppPresenter each get a separate
     * interactor.
     */
    RateAppInteractor newRateAppInteractor() {
        return new RateAppInteractor(app.getUserSettingsRepository());
    }

    /**
     * Mixes the cached bank card operations interactor with a fresh PayDebtUseCase.
     */
    public BankCardsPresenter getBankCardsPresenter() {
        return new BankCardsPresenter(getSessionRepository(), bankCardOperationsInteractorProvider.get(), newPayDebtUseCase(),
                getConfigRepository());
    }

    public ProfilePresenter getProfilePresenter() {
        return new ProfilePresenter(getSessionRepository());
    }

    public PromoPresenter getPromoPresenter() {
        return new PromoPresenter(getSessionRepository(), config.getBrandingDataRepository());
    }

    public RateAppPresenter getRateAppPresenter() {
        return new RateAppPresenter(newRateAppInteractor());
    }

    public RefuelingPresenter getRefuelingPresenter() {
        return new RefuelingPresenter(newCarBookingInteractor(), getSessionRepository(), config.getBrandingDataRepository());
    }

    public PersonalDataPresenterLK getPersonalDataPresenterLK() {
        return new PersonalDataPresenterLK(getSessionRepository(), config.getBrandingDataRepository(), config.getBackendService(),
                newLogoutUseCase());
    }

    /**
     * Each presenter gets a new LoginInteractor, but the SMS sign-in interactor is the cached one,
     * shared with getSmsVerificationPresenter.
     */
    public SmsLoginPresenter getSignInPresenter() {
        return new SmsLoginPresenter(new LoginInteractor(), smsSignInInteractorProvider.get(), config.getBrandingDataRepository());
    }

    public SmsVerificationPresenter getSmsVerificationPresenter() {
        return new SmsVerificationPresenter(smsSignInInteractorProvider.get(), getConfigRepository(), app.getUserSettingsRepository());
    }

    /**
     * Besides the backend and branding, this presenter also receives the location service and the
     * Android context from the application component.
     */
    public RateSelectPresenter getRateSelectPresenter() {
        return new RateSelectPresenter(config.getBackendService(), config.getBrandingDataRepository(), app.locationServiceProvider.get(),
                app.getContext());
    }

    public VoucherPresenter getVoucherPresenter() {
        return new VoucherPresenter(config.getBackendService());
    }

    /**
     * Returns a new FragmentComponent on each call. It is built from the application component
     * alone, not from this session.
     */
    public FragmentComponent getFragmentComponent() {
        return new FragmentComponent(app);
    }

    /**
     * Returns a new LocationFragmentPresenter on each call, built over the app's user settings
     * only.
     */
    public LocationFragmentPresenter plusLocationComponent() {
        return new LocationFragmentPresenter(app.getUserSettingsRepository());
    }

    /**
     * Sets both fields directly, so the service sees a push service and session repository only
     * after this call.
     */
    public void inject(LanvavexFirebaseMessagingService service) {
        service.pushService = config.pushServiceProvider.get();
        service.sessionRepository = getSessionRepository();
    }

    /**
     * Does the same for the Huawei service. Java picks between the two overloads by the argument's
     * static type.
     */
    public void inject(LanvavexHuaweiPushService service) {
        service.pushService = config.pushServiceProvider.get();
        service.sessionRepository = getSessionRepository();
    }
}
