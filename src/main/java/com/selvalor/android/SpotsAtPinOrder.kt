package com.selvalor.android

// Orders spots grouped at one map pin by price, then by id.
internal val spotsAtPinOrder: Comparator<ParkingMapListing> =
    compareBy(ParkingMapListing::priceMinor, ParkingMapListing::id)
