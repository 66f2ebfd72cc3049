/*
 * Lists four corner positions: left or right, lower or upper.
 */
package com.brinorel.mdeivy.wsrbe

enum class BOLogoPlace {
    LEFT_LOWER,
    LEFT_UPPER,
    RIGHT_LOWER,
    RIGHT_UPPER
}
