/*
 * Bundles the title, subtitle and integer illustration value of one onboarding step.
 */
package com.selvalor.android

data class OnboardingStep(val title: String, val subtitle: String, val illustration: Int)
