/*
 * Which actions the order view offers on a public order. Only the buyer acts here: receipt can be
 * confirmed while the server allows it and it is not confirmed yet, an unpaid order can be paid,
 * and a claim can be cancelled until receipt is confirmed.
 */
package com.selvalor.android.core

data class PublicHandoffActions(
    val confirmHandoff: Boolean,
    val pay: Boolean,
    val cancelClaim: Boolean,
) {
    companion object {
        fun of(order: PublicOrder, userId: String?): PublicHandoffActions {
            val buyer = userId != null && order.buyerId == userId
            val open = order.handoffConfirmedAt == null
            return PublicHandoffActions(
                confirmHandoff = buyer && open && order.handoffAllowed,
                pay = buyer && order.status in setOf("payment_due", "payment_pending"),
                cancelClaim = buyer && open && order.status in setOf("payment_due", "payment_pending", "paid"),
            )
        }
    }
}
