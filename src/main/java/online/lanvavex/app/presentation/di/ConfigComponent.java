/*
 * Builds the objects that depend on the remote config on top of a given ApplicationComponent. It
 * reuses that component's provider fields, so shared dependencies such as the context, settings
 * repository and analytics aggregator stay the application's single instances. Each provider is
 * wrapped in DoubleCheck and lives exactly as long as this component, and Injector drops the
 * component to get fresh ones. The REST API is fed the config repository provider, and branding
 * and push are fed the REST API provider, so asking for any of them first builds the chain below
 * it.
 */
package online.lanvavex.app.presentation.di;

import com.huawei.hms.analytics.HiAnalyticsInstance;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import online.lanvavex.app.SupportMenuBottomSheetDialog;
import online.lanvavex.app.data.mobileservices.MobileServices;
import online.lanvavex.app.data.net.RestApi;
import online.lanvavex.app.data.push.PushIdService;
import online.lanvavex.app.data.push.PushService;
import online.lanvavex.app.data.repository.BrandingDataRepository;
import online.lanvavex.app.data.repository.ConfigRepository;

/**
 * What depends on the remote config and the base URL (@ConfigScope); made anew after the city
 * changes.
 */
public final class ConfigComponent {

    final ApplicationComponent app;
    final Provider<ConfigRepository> configRepositoryProvider;
    final Provider<RestApi> backendServiceProvider;
    final Provider<BrandingDataRepository> brandingDataRepositoryProvider;
    final Provider<PushIdService> pushIdServiceProvider;
    final Provider<PushService> pushServiceProvider;
    final Provider<MobileServices> mobileServicesProvider;
    final Provider<HiAnalyticsInstance> hiAnalyticsInstanceProvider;

    ConfigComponent(ApplicationComponent app, ConfigModule module) {
        this.app = app;
        configRepositoryProvider = DoubleCheck.provider(ConfigModule_ProvideConfigRepositoryFactory.create(module,
                app.contextProvider, app.networkConnectivityServiceProvider, app.userSettingsRepositoryProvider));
        // Takes this component's config repository provider, so a new component also brings a new
        // REST client bound to the new config.
        backendServiceProvider = DoubleCheck.provider(ConfigModule_ProvideBackendServiceFactory.create(module,
                app.contextProvider, app.networkConnectivityServiceProvider, configRepositoryProvider,
                app.userSettingsRepositoryProvider, app.networkExecutorProvider, app.analyticAggregatorProvider,
                app.imageUtilsProvider));
        brandingDataRepositoryProvider = DoubleCheck.provider(ConfigModule_ProvideBrandingDataRepositoryFactory.create(module,
                backendServiceProvider, app.analyticAggregatorProvider));
        // The push service is given the push ID provider, the REST API and the settings, so it is
        // built after whichever of them do not exist yet.
        pushIdServiceProvider = DoubleCheck.provider(ConfigModule_ProvidePushIdServiceFactory.create(module, app.contextProvider));
        pushServiceProvider = DoubleCheck.provider(ConfigModule_ProvidePushServiceFactory.create(module,
                backendServiceProvider, app.userSettingsRepositoryProvider, app.analyticAggregatorProvider, pushIdServiceProvider));
        mobileServicesProvider = DoubleCheck.provider(ConfigModule_ProvideMobileServicesFactory.create(module, app.contextProvider));
        hiAnalyticsInstanceProvider = DoubleCheck.provider(
                ConfigModule_ProvideHiAnalyticsInstanceFactory.create(module, app.contextProvider));
    }

    public ConfigRepository getConfigRepository() {
        return configRepositoryProvider.get();
    }

    public RestApi getBackendService() {
        return backendServiceProvider.get();
    }

    public BrandingDataRepository getBrandingDataRepository() {
        return brandingDataRepositoryProvider.get();
    }

    public MobileServices getMobileServices() {
        return mobileServicesProvider.get();
    }

    public HiAnalyticsInstance getHiAnalyticsInstance() {
        return hiAnalyticsInstanceProvider.get();
    }

    /**
     * Sets the dialog's field from the cached provider, so the dialog must be injected before it
     * reads mBrandingDataRepository.
     */
    public void inject(SupportMenuBottomSheetDialog dialog) {
        dialog.mBrandingDataRepository = getBrandingDataRepository();
    }
}
