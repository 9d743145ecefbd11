/*
 * Declares the @ConfigScope providers for a config repository, the REST client built on it,
 * branding and push services, two analytics instances and a map type. Several choices depend on
 * MobileServicesImpl.isGmsAvailable. When it is true, the Firebase or Google variant is picked;
 * otherwise the Huawei or Mapbox one is. RestApi is built from the chosen ConfigRepository, and
 * BrandingDataRepository and PushService are built from RestApi, so the config repository sits at
 * the root of that chain.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;

import dagger.Module;
import dagger.Provides;

import online.lanvavex.app.DevConfig;
import online.lanvavex.app.data.AnalyticAggregator;
import online.lanvavex.app.data.NetworkConnectivityService;
import online.lanvavex.app.data.executor.NetworkExecutor;
import online.lanvavex.app.data.mobileservices.MobileServices;
import online.lanvavex.app.data.mobileservices.MobileServicesImpl;
import online.lanvavex.app.data.net.BackendServiceKt;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.push.PushIdService;
import online.lanvavex.app.data.push.PushService;
import online.lanvavex.app.data.push.PushServiceImpl;
import online.lanvavex.app.data.push.firebase.FirebasePushIdService;
import online.lanvavex.app.data.push.huawei.HuaweiPushIdService;
import online.lanvavex.app.data.repository.BrandingDataRepository;
import online.lanvavex.app.data.repository.BrandingDataRepositoryImpl;
import online.lanvavex.app.data.repository.ConfigRepository;
import online.lanvavex.app.data.repository.ConfigRepositoryFirebaseImpl;
import online.lanvavex.app.data.repository.ConfigRepositoryHuaweiImpl;
import online.lanvavex.app.data.repository.TechConfigRepositoryImpl;
import online.lanvavex.app.data.repository.UserSettingsRepository;
import online.lanvavex.app.utils.ImageUtils;

@Module
class ConfigModule {

  @ConfigScope
  @Provides
  ConfigRepository provideConfigRepository(Context context,
                                           NetworkConnectivityService networkConnectivityService,
                                           UserSettingsRepository userSettingsRepository) {
    MobileServices mobileServices = new MobileServicesImpl(context);
    ConfigRepository configRepository;
    // Tech mode is copied into DevConfig before either repository is built, so the flag is already
    // set while their constructors run. The check below then reads DevConfig, not the settings.
    DevConfig.setTechModeEnabled(userSettingsRepository.getIsTechModeEnabled());
    // Picks the Firebase-backed repository when isGmsAvailable is true and the Huawei-backed one
    // otherwise. Both take the same three arguments.
    if (mobileServices.isGmsAvailable()) {
      configRepository = new ConfigRepositoryFirebaseImpl(context, networkConnectivityService, userSettingsRepository);
    } else {
      configRepository = new ConfigRepositoryHuaweiImpl(context, networkConnectivityService, userSettingsRepository);
    }
    // With tech mode on, the base URL from user settings overwrites the static DevConfig.baseUrl
    // and the chosen repository is wrapped in TechConfigRepositoryImpl. With it off, the unwrapped
    // repository is returned and baseUrl is left as it was.
    if (DevConfig.isTechModeEnabled()) {
      DevConfig.baseUrl = userSettingsRepository.getTechBaseUrl();
      return new TechConfigRepositoryImpl(configRepository);
    }
    return configRepository;
  }

  @ConfigScope
  @Provides
  RestApi provideBackendService(Context context,
                       NetworkConnectivityService networkConnectivityService,
                       ConfigRepository configRepository,
                       UserSettingsRepository userSettingsRepository,
                       NetworkExecutor networkExecutor,
                       AnalyticAggregator analyticAggregator,
                       ImageUtils imageUtils) {
    // The configRepository argument is whatever provideConfigRepository returned, so in tech mode
    // the backend receives the wrapped repository.
    return new BackendServiceKt(context,
        networkConnectivityService,
        configRepository,
        userSettingsRepository,
        networkExecutor,
        analyticAggregator,
        imageUtils);
  }
  @ConfigScope
  @Provides
  BrandingDataRepository provideBrandingDataRepository(RestApi restApi, AnalyticAggregator analyticAggregator) {
    // Depends on RestApi, so building it requires provideBackendService and, through it,
    // provideConfigRepository to have produced their results first.
    return new BrandingDataRepositoryImpl(restApi, analyticAggregator);
  }

  @ConfigScope
  @Provides
  PushService providePushService(RestApi restApi,
                                UserSettingsRepository userSettingsRepository,
                                AnalyticAggregator analyticAggregator,
                                PushIdService pushIdService) {
    // The PushIdService argument comes from providePushIdService, so push ids follow the same
    // isGmsAvailable choice as the config repository.
    return new PushServiceImpl(
        restApi,
        userSettingsRepository,
        analyticAggregator,
        pushIdService
    );
  }

  @ConfigScope
  @Provides
  HiAnalyticsInstance provideHiAnalyticsInstance(Context context) {
    // This provider does not consult isGmsAvailable. The HiAnalytics instance is always returned
    // with analytics and automatic collection switched on.
    HiAnalyticsInstance instance = HiAnalytics.getInstance(context);
    instance.setAnalyticsEnabled(true);
    instance.setAutoCollectionEnabled(true);
    return instance;
  }

  @ConfigScope
  @Provides
  FirebaseAnalytics provideFirebaseAnalyticsInstance(Context context) {
    return FirebaseAnalytics.getInstance(context);
  }

  @ConfigScope
  @Provides
  PushIdService providePushIdService(Context context) {
    // Builds its own MobileServicesImpl, as provideConfigRepository and provideMapType do, instead
    // of taking the MobileServices binding below.
    MobileServices mobileServices = new MobileServicesImpl(context);
    if (mobileServices.isGmsAvailable()) {
      return new FirebasePushIdService();
    }
    return new HuaweiPushIdService(context);
  }

  @ConfigScope
  @Provides
  MobileServices provideMobileServices(Context context) {
    return new MobileServicesImpl(context);
  }

  @ConfigScope
  @Provides
  ConfigRepository.MapType provideMapType(Context context) {
    // GMS available gives GOOGLE, otherwise MAPBOX. The same check drives the config repository
    // and push id choices, so all three agree as long as availability does not change between
    // calls.
    MobileServices mobileServices = new MobileServicesImpl(context);
    if (mobileServices.isGmsAvailable()) {
      return ConfigRepository.MapType.GOOGLE;
    } else {
      return ConfigRepository.MapType.MAPBOX;
    }
  }
}
