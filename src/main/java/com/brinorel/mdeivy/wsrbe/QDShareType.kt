/*
 * Names the share targets Facebook and kakao.
 */
package com.brinorel.mdeivy.wsrbe

enum class QDShareType {
    Facebook,
    kakao
}
