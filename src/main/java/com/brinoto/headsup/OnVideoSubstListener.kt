/*
 * Declares a single callback, go(), with no arguments or result.
 */
package com.brinoto.headsup

interface OnVideoSubstListener {
    fun go()
}
