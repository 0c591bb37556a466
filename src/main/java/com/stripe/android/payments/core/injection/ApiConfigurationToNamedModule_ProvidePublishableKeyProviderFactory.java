/*
 * Turns a provider of ApiConfiguration.State into a Function0<String>. It passes that provider,
 * unresolved, to ApiConfigurationToNamedModule.providePublishableKeyProvider. Because get() does
 * not fetch the state, resolving it is left entirely to the module method.
 */
package com.stripe.android.payments.core.injection;

import com.stripe.android.core.ApiConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlin.jvm.functions.Function0;

public final class ApiConfigurationToNamedModule_ProvidePublishableKeyProviderFactory implements Factory<Function0<String>> {
  private final ApiConfigurationToNamedModule module;

  private final Provider<ApiConfiguration.State> apiConfigurationProvider;

  private ApiConfigurationToNamedModule_ProvidePublishableKeyProviderFactory(
      ApiConfigurationToNamedModule module,
      Provider<ApiConfiguration.State> apiConfigurationProvider) {
    this.module = module;
    this.apiConfigurationProvider = apiConfigurationProvider;
  }

  @Override
  public Function0<String> get() {
    // The field goes in as a javax.inject.Provider, which dagger.internal.Provider extends, and
    // this factory itself never calls get() on it.
    return providePublishableKeyProvider(module, apiConfigurationProvider);
  }

  public static ApiConfigurationToNamedModule_ProvidePublishableKeyProviderFactory create(
      ApiConfigurationToNamedModule module,
      Provider<ApiConfiguration.State> apiConfigurationProvider) {
    return new ApiConfigurationToNamedModule_ProvidePublishableKeyProviderFactory(module, apiConfigurationProvider);
  }

  public static Function0<String> providePublishableKeyProvider(
      ApiConfigurationToNamedModule instance,
      javax.inject.Provider<ApiConfiguration.State> apiConfigurationProvider) {
    // If the module hands back a null function, checkNotNullFromProvides throws a
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(instance.providePublishableKeyProvider(apiConfigurationProvider));
  }
}
