/*
 * Creates an ApiConfiguration.State from a single publishable-key function via an
 * ApiConfigurationFromPublishableKeyModule instance. get() first resolves that Function0<String>
 * from its provider. It then passes the function with the module to the static
 * provideApiConfiguration, which throws a NullPointerException if the module yields null.
 */
package com.stripe.android.payments.core.injection;

import com.stripe.android.core.ApiConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlin.jvm.functions.Function0;

public final class ApiConfigurationFromPublishableKeyModule_ProvideApiConfigurationFactory implements Factory<ApiConfiguration.State> {
  private final ApiConfigurationFromPublishableKeyModule module;

  private final Provider<Function0<String>> publishableKeyProvider;

  private ApiConfigurationFromPublishableKeyModule_ProvideApiConfigurationFactory(
      ApiConfigurationFromPublishableKeyModule module,
      Provider<Function0<String>> publishableKeyProvider) {
    this.module = module;
    this.publishableKeyProvider = publishableKeyProvider;
  }

  @Override
  public ApiConfiguration.State get() {
    // Only the function object is resolved here; this factory never invokes it to read a key
    // string itself.
    return provideApiConfiguration(module, publishableKeyProvider.get());
  }

  /**
   * create() only stores its arguments, so nothing is resolved until get() is called.
   */
  public static ApiConfigurationFromPublishableKeyModule_ProvideApiConfigurationFactory create(
      ApiConfigurationFromPublishableKeyModule module,
      Provider<Function0<String>> publishableKeyProvider) {
    return new ApiConfigurationFromPublishableKeyModule_ProvideApiConfigurationFactory(module, publishableKeyProvider);
  }

  public static ApiConfiguration.State provideApiConfiguration(
      ApiConfigurationFromPublishableKeyModule instance,
      Function0<String> publishableKeyProvider) {
    return Preconditions.checkNotNullFromProvides(instance.provideApiConfiguration(publishableKeyProvider));
  }
}
