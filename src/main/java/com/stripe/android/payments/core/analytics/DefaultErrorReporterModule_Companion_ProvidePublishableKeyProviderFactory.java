/*
 * Supplies Dagger with a Function0<String>. On every get(), it resolves a
 * Function0<ApiConfiguration.State> from the wrapped provider and hands it to the companion's
 * providePublishableKeyProvider. This factory caches nothing, so each get() calls the companion
 * method again. The static method lets callers skip the factory object altogether.
 */
package com.stripe.android.payments.core.analytics;

import com.stripe.android.core.ApiConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlin.jvm.functions.Function0;

public final class DefaultErrorReporterModule_Companion_ProvidePublishableKeyProviderFactory implements Factory<Function0<String>> {
  private final Provider<Function0<ApiConfiguration.State>> apiConfigurationProvider;

  private DefaultErrorReporterModule_Companion_ProvidePublishableKeyProviderFactory(
      Provider<Function0<ApiConfiguration.State>> apiConfigurationProvider) {
    this.apiConfigurationProvider = apiConfigurationProvider;
  }

  @Override
  public Function0<String> get() {
    // The dependency is resolved here, before the companion method runs. If that method returns
    // null, checkNotNullFromProvides throws a NullPointerException.
    return providePublishableKeyProvider(apiConfigurationProvider.get());
  }

  public static DefaultErrorReporterModule_Companion_ProvidePublishableKeyProviderFactory create(
      Provider<Function0<ApiConfiguration.State>> apiConfigurationProvider) {
    return new DefaultErrorReporterModule_Companion_ProvidePublishableKeyProviderFactory(apiConfigurationProvider);
  }

  public static Function0<String> providePublishableKeyProvider(
      Function0<ApiConfiguration.State> apiConfigurationProvider) {
    return Preconditions.checkNotNullFromProvides(DefaultErrorReporterModule.Companion.providePublishableKeyProvider(apiConfigurationProvider));
  }
}
