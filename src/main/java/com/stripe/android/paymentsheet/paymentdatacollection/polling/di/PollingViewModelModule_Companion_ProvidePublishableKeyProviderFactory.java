/*
 * Supplies a Function0<String> for the polling package's graph from ApiRequest.Options. get()
 * resolves the options from their provider and passes them to the companion's
 * providePublishableKeyProvider. The options are fetched on every get(), so the companion method
 * runs again each time. checkNotNullFromProvides turns a null result into a NullPointerException.
 */
package com.stripe.android.paymentsheet.paymentdatacollection.polling.di;

import com.stripe.android.core.networking.ApiRequest;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlin.jvm.functions.Function0;

public final class PollingViewModelModule_Companion_ProvidePublishableKeyProviderFactory implements Factory<Function0<String>> {
  private final Provider<ApiRequest.Options> requestOptionsProvider;

  private PollingViewModelModule_Companion_ProvidePublishableKeyProviderFactory(
      Provider<ApiRequest.Options> requestOptionsProvider) {
    this.requestOptionsProvider = requestOptionsProvider;
  }

  @Override
  public Function0<String> get() {
    return providePublishableKeyProvider(requestOptionsProvider.get());
  }

  public static PollingViewModelModule_Companion_ProvidePublishableKeyProviderFactory create(
      Provider<ApiRequest.Options> requestOptionsProvider) {
    return new PollingViewModelModule_Companion_ProvidePublishableKeyProviderFactory(requestOptionsProvider);
  }

  /**
   * Static entry point that needs no factory instance and applies the same null check as get().
   */
  public static Function0<String> providePublishableKeyProvider(ApiRequest.Options requestOptions) {
    return Preconditions.checkNotNullFromProvides(PollingViewModelModule.Companion.providePublishableKeyProvider(requestOptions));
  }
}
