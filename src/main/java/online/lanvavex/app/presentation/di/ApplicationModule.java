/*
 * Maps each application-level interface to the class that implements it, taking the context and
 * any other dependency as parameters. The methods carry no scope, so each method that calls a
 * constructor makes a new object every time it runs. Single instances come only from the
 * DoubleCheck wrapping in ApplicationComponent.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.Module;
import dagger.Provides;
import online.lanvavex.app.WebClient;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.FeaturesManager;
import online.lanvavex.app.data.LocationService;
import online.lanvavex.app.data.LocationServiceImpl;
import online.lanvavex.app.data.MapService;
import online.lanvavex.app.data.MapServiceImpl;
import online.lanvavex.app.data.NetworkConnectivityService;
import online.lanvavex.app.data.NetworkConnectivityServiceImpl;
import online.lanvavex.app.data.ResourceFeaturesManager;
import online.lanvavex.app.data.carBluetooth.CarBluetoothController;
import online.lanvavex.app.data.executor.NetworkExecutor;
import online.lanvavex.app.data.executor.NetworkExecutorImpl;
import online.lanvavex.app.data.repository.UserPreferencesRepositoryImpl;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.utils.ImageUtils;

@Module
class ApplicationModule {

    /**
     * Takes no dependencies, so the aggregator can be created before anything else in the graph.
     */
    @Provides
    AnalyticAggregator provideAnalyticAggregator() {
        return new AnalyticAggregator();
    }

    @Provides
    NetworkExecutor provideNetworkExecutor() {
        return new NetworkExecutorImpl();
    }

    @Provides
    NetworkConnectivityService provideNetworkConnectivityService(Context context) {
        return new NetworkConnectivityServiceImpl(context);
    }

    @Provides
    LocationService provideLocationService(Context context) {
        return new LocationServiceImpl(context);
    }

    @Provides
    MapService provideMapService(Context context, NetworkExecutor networkExecutor, AnalyticAggregator analyticAggregator) {
        return new MapServiceImpl(context, networkExecutor, analyticAggregator);
    }

    @Provides
    FeaturesManager provideFeaturesManager(Context context) {
        return new ResourceFeaturesManager(context);
    }

    /**
     * The settings interface is backed by the user preferences repository, which needs only the
     * context.
     */
    @Provides
    UserSettingsRepository provideUserSettingsRepository(Context context) {
        return new UserPreferencesRepositoryImpl(context);
    }

    @Provides
    CarBluetoothController provideCarBluetoothController(Context context, UserSettingsRepository userSettingsRepository) {
        return new CarBluetoothController(context, userSettingsRepository);
    }

    @Provides
    ImageUtils provideImageUtils(Context context) {
        return new ImageUtils(context);
    }

    /**
     * Unlike the other methods, it goes through WebClient.getDefault instead of a constructor.
     */
    @Provides
    WebClient provideWebClient(Context context) {
        return WebClient.getDefault(context);
    }
}
