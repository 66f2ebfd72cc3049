/*
 * Names three form content kinds, each built with an integer.
 */
package com.brinorel.mdeivy.wsrbe.ptkj.ui

enum class FormContentType(value: Int){
    Unkown(-1), Phone(0), Email(1);
}
