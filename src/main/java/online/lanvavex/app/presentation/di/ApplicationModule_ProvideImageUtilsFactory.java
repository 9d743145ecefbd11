/*
 * Supplies ImageUtils built by ApplicationModule from a Context. The Context is fetched from its
 * provider only when get or provideInstance runs, and the module result passes a null check before
 * it is returned.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import online.lanvavex.app.utils.ImageUtils;

public final class ApplicationModule_ProvideImageUtilsFactory implements Factory<ImageUtils> {
  private final ApplicationModule module;

  private final Provider<Context> contextProvider;

  public ApplicationModule_ProvideImageUtilsFactory(
      ApplicationModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageUtils get() {
    return provideInstance(module, contextProvider);
  }

  public static ImageUtils provideInstance(
      ApplicationModule module, Provider<Context> contextProvider) {
    // Resolves the provider on every call. The factory caches neither the Context nor the
    // ImageUtils, so repeated get calls ask the module again.
    return proxyProvideImageUtils(module, contextProvider.get());
  }

  public static ApplicationModule_ProvideImageUtilsFactory create(
      ApplicationModule module, Provider<Context> contextProvider) {
    return new ApplicationModule_ProvideImageUtilsFactory(module, contextProvider);
  }

  public static ImageUtils proxyProvideImageUtils(ApplicationModule instance, Context context) {
    // A null ImageUtils raises NullPointerException with the fixed message.
    return Preconditions.checkNotNull(
        instance.provideImageUtils(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
