/*
 * Holds a product's price, currency, request code and purchase flag, and maps request codes to
 * product ids.
 */
package com.brinoto.headsup

data class PurchaseInfo(
        var price: String? = null,
        var currency: String? = null,
        var request_id: Int = 0,
        var purchased: Boolean = false
){
        companion object {
                /**
                 * Codes 101 to 103 map to one product id each; any other code returns an empty id.
                 */
                fun getSkuByReqId(request_id: Int): String {
                        return when (request_id) {
                                101 -> "com.brinoto.headsup.swars" //star wars
                                102 -> "com.brinoto.headsup.lotr" //lord of the rings
                                103 -> "com.brinoto.headsup.got" //game of thrones
                                else -> ""
                        }
                }
        }
}
