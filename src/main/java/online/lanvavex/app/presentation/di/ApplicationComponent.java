/*
 * Builds the process-wide object graph by hand. The constructor wraps each module factory in
 * DoubleCheck, which creates the object on the first get() and returns that same instance
 * afterwards. Factories receive other providers rather than instances, so a dependency is resolved
 * only when an object that needs it is first requested. The package-visible provider fields are
 * read directly by ConfigComponent and LoadingComponent to wire their own graphs, and the public
 * getters just call get().
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import online.lanvavex.app.WebClient;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.FeaturesManager;
import online.lanvavex.app.data.LocationService;
import online.lanvavex.app.data.MapService;
import online.lanvavex.app.data.NetworkConnectivityService;
import online.lanvavex.app.data.carBluetooth.CarBluetoothController;
import online.lanvavex.app.data.executor.NetworkExecutor;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.utils.ImageUtils;

/**
 * What lives as long as the process: one instance of each, made on first use.
 */
public final class ApplicationComponent {

    /**
     * The context is held through an instance factory, so every get() returns the object passed to
     * the constructor; Injector passes the application context.
     */
    final Provider<Context> contextProvider;
    final Provider<AnalyticAggregator> analyticAggregatorProvider;
    final Provider<NetworkExecutor> networkExecutorProvider;
    final Provider<NetworkConnectivityService> networkConnectivityServiceProvider;
    final Provider<LocationService> locationServiceProvider;
    /**
     * The location service, map service and feature manager have no getter here and are reachable
     * only through these provider fields.
     */
    final Provider<MapService> mapServiceProvider;
    final Provider<FeaturesManager> featuresManagerProvider;
    final Provider<UserSettingsRepository> userSettingsRepositoryProvider;
    final Provider<CarBluetoothController> carBluetoothControllerProvider;
    final Provider<ImageUtils> imageUtilsProvider;
    final Provider<WebClient> webClientProvider;

    /**
     * Providers are assigned in dependency order: each provider handed to a factory is set above
     * it, for example the network executor and analytics aggregator before the map service.
     */
    ApplicationComponent(Context context, ApplicationModule module) {
        contextProvider = InstanceFactory.create(context);
        analyticAggregatorProvider = DoubleCheck.provider(ApplicationModule_ProvideAnalyticAggregatorFactory.create(module));
        networkExecutorProvider = DoubleCheck.provider(ApplicationModule_ProvideNetworkExecutorFactory.create(module));
        networkConnectivityServiceProvider = DoubleCheck.provider(
                ApplicationModule_ProvideNetworkConnectivityServiceFactory.create(module, contextProvider));
        locationServiceProvider = DoubleCheck.provider(ApplicationModule_ProvideLocationServiceFactory.create(module, contextProvider));
        mapServiceProvider = DoubleCheck.provider(ApplicationModule_ProvideMapServiceFactory.create(module, contextProvider,
                networkExecutorProvider, analyticAggregatorProvider));
        featuresManagerProvider = DoubleCheck.provider(ApplicationModule_ProvideFeaturesManagerFactory.create(module, contextProvider));
        userSettingsRepositoryProvider = DoubleCheck.provider(
                ApplicationModule_ProvideUserSettingsRepositoryFactory.create(module, contextProvider));
        // The Bluetooth controller is given the settings provider, so it shares the single
        // settings repository with everything else in the graph.
        carBluetoothControllerProvider = DoubleCheck.provider(ApplicationModule_ProvideCarBluetoothControllerFactory.create(module,
                contextProvider, userSettingsRepositoryProvider));
        imageUtilsProvider = DoubleCheck.provider(ApplicationModule_ProvideImageUtilsFactory.create(module, contextProvider));
        webClientProvider = DoubleCheck.provider(ApplicationModule_ProvideWebClientFactory.create(module, contextProvider));
    }

    public Context getContext() {
        return contextProvider.get();
    }

    public AnalyticAggregator getAnalyticAggregator() {
        return analyticAggregatorProvider.get();
    }

    public NetworkConnectivityService getNetworkConnectivityService() {
        return networkConnectivityServiceProvider.get();
    }

    public UserSettingsRepository getUserSettingsRepository() {
        return userSettingsRepositoryProvider.get();
    }

    public CarBluetoothController getCarBluetoothController() {
        return carBluetoothControllerProvider.get();
    }

    public ImageUtils getImageUtils() {
        return imageUtilsProvider.get();
    }

    public WebClient getWebClient() {
        return webClientProvider.get();
    }
}
