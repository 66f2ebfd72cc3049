/*
 * Marks an entry of the JSON pack table, with the same four values as DLImageInfor.
 */
package com.brinorel.mdeivy.wsrbe.resourceloader;

public class DLJsonInfor extends DLImageInfor {
    DLJsonInfor(String origin, String name, int size, int preSize) {
        super(origin, name, size, preSize);
    }
}
