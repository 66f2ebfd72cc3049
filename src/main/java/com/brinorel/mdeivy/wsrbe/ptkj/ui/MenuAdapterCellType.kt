/*
 * Defines two row categories, a user header and content, each with an integer.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

enum class MenuAdapterCellType(value: Int) {
    userInfor(0),
    itemContent(1)
}
