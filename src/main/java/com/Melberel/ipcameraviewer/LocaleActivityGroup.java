/*
 * Base activity group that, on Android N and newer, passes each new base context through
 * EnViewerUtil.applyLocaleToContext before attaching it; older versions attach it unchanged.
 */
package com.Melberel.ipcameraviewer;

import android.app.ActivityGroup;
import android.content.Context;
import android.os.Build;

import com.Melberel.ipcameraviewer.model.EnViewerUtil;

public abstract class LocaleActivityGroup extends ActivityGroup {
    @Override
    protected void attachBaseContext(Context newBase) {
        Context base = newBase;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            base = EnViewerUtil.applyLocaleToContext(newBase);
        }
        super.attachBaseContext(base);
    }
}
