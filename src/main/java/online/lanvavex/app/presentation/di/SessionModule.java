/*
 * Dagger module that maps session-level types to their implementations; each provider just calls a
 * constructor. SessionComponent wraps every generated factory of this module in DoubleCheck, so
 * each object is made once per session component. Six repositories need only the REST interface.
 * The session repository, the attach card use case and the bank card interactor take further
 * collaborators, some of them provided here.
 */
package online.lanvavex.app.presentation.di;

import dagger.Module;
import dagger.Provides;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.LocationService;
import online.lanvavex.app.data.executor.NetworkExecutor;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.push.PushService;
import online.lanvavex.app.data.repository.BankCardsRepository;
import online.lanvavex.app.data.repository.BankCardsRepositoryImpl;
import online.lanvavex.app.data.repository.CarsRepository;
import online.lanvavex.app.data.repository.CarsRepositoryImpl;
import online.lanvavex.app.data.repository.FuelStationRepository;
import online.lanvavex.app.data.repository.FuelStationRepositoryImpl;
import online.lanvavex.app.data.repository.OrdersRepository;
import online.lanvavex.app.data.repository.OrdersRepositoryImpl;
import online.lanvavex.app.data.repository.PlacesRepository;
import online.lanvavex.app.data.repository.PlacesRepositoryImpl;
import online.lanvavex.app.data.repository.SessionRepository;
import online.lanvavex.app.data.repository.SessionRepositoryImpl;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.data.repository.ZonesRepository;
import online.lanvavex.app.data.repository.ZonesRepositoryImpl;
import online.lanvavex.app.domain.interactor.AttachBankCardUseCase;
import online.lanvavex.app.domain.interactor.BankCardOperationsInteractor;

@Module
class SessionModule {

    /**
     * Its arguments come from the application and config parts. The RestApi is the config part's
     * backend service.
     */
    @Provides
    SessionRepository provideSessionRepository(NetworkExecutor networkExecutor, RestApi backendService,
                                               UserSettingsRepository userSettingsRepository, PushService pushService,
                                               AnalyticAggregator analyticAggregator) {
        return new SessionRepositoryImpl(networkExecutor, backendService, userSettingsRepository, pushService, analyticAggregator);
    }

    @Provides
    ZonesRepository provideZonesRepository(RestApi restApi) {
        return new ZonesRepositoryImpl(restApi);
    }

    @Provides
    CarsRepository provideCarsRepository(RestApi restApi) {
        return new CarsRepositoryImpl(restApi);
    }

    @Provides
    PlacesRepository providePlacesRepository(RestApi restApi) {
        return new PlacesRepositoryImpl(restApi);
    }

    @Provides
    FuelStationRepository provideFuelStationRepository(RestApi restApi) {
        return new FuelStationRepositoryImpl(restApi);
    }

    /**
     * Named backendService here, but it is the same RestApi the other repositories receive.
     */
    @Provides
    OrdersRepository provideOrdersRepository(RestApi backendService) {
        return new OrdersRepositoryImpl(backendService);
    }

    @Provides
    BankCardsRepository provideBankCardsRepository(RestApi restApi) {
        return new BankCardsRepositoryImpl(restApi);
    }

    /**
     * Needs the session and bank cards repositories provided here, plus the app's location
     * service. SessionComponent passes the cached providers, so this use case shares those
     * repositories with the rest of the session.
     */
    @Provides
    AttachBankCardUseCase provideAttachBankCardUseCase(RestApi restApi, AnalyticAggregator analyticAggregator,
                                                       SessionRepository sessionRepository,
                                                       BankCardsRepository bankCardsRepository,
                                                       LocationService locationService) {
        return new AttachBankCardUseCase(restApi, analyticAggregator, sessionRepository, bankCardsRepository, locationService);
    }

    /**
     * Receives the cached attach card use case rather than building its own, along with the same
     * bank cards and session repositories.
     */
    @Provides
    BankCardOperationsInteractor provideBankCardOperationsInteractor(BankCardsRepository bankCardsRepository,
                                                                     AttachBankCardUseCase attachBankCardUseCase,
                                                                     SessionRepository sessionRepository) {
        return new BankCardOperationsInteractor(bankCardsRepository, attachBankCardUseCase, sessionRepository);
    }
}
