/*
 * Supplies a WebClient from ApplicationModule.provideWebClient, given a Context resolved through
 * its provider. get forwards to provideInstance, which resolves the Context and calls
 * proxyProvideWebClient for the module call and the null check.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.WebClient;

public final class ApplicationModule_ProvideWebClientFactory implements Factory<WebClient> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideWebClientFactory(
      ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public WebClient get() {
    return provideInstance(module, contextProvider);
  }

  public static WebClient provideInstance(
      ApplicationModule module, Provider<Context> contextProvider) {
    // The Context lookup happens here on every call, not when the factory is constructed.
    return proxyProvideWebClient(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideWebClientFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideWebClientFactory(module, contextProvider);
  }

  public static WebClient proxyProvideWebClient(ApplicationModule instance, Context context) {
    // A null WebClient throws NullPointerException with the fixed message.
    return Preconditions.checkNotNull(
        instance.provideWebClient(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
