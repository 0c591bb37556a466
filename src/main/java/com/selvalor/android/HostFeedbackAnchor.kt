/*
 * Private enum of host screen positions, usable only within this file.
 */
package com.selvalor.android

private enum class HostFeedbackAnchor { TOP, ADDRESS_FORM, PUBLIC_PIN, SPOT_DRAFT, PRIVATE_INSTRUCTIONS, AVAILABILITY }
