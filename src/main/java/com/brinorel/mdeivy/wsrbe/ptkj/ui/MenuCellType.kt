/*
 * Lists each kind of menu row the adapter can show, each tagged with an integer.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

enum class MenuCellType(value: Int) {
    UserInfor(0), ModifyPassword(1), BindByPhone(2), BindByEmail(3),ChangeByPhone(4),ChangeByEmail(5),
    CustomService(6), Faqs(7), UserActivity(8),ChangeUser(9),ClosePage(10)
}
