/*
 * Public holder type whose constructor accepts an Integer and has an empty body.
 */
package com.Melberel.ipcameraviewer.database;

public class IntegerHolder {
    public IntegerHolder(Integer intValue) {
    }
}
