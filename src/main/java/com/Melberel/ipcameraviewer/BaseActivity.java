package com.Melberel.ipcameraviewer;

/**
 * Base of the app's screens: applies the chosen language (LocaleActivity). The tab groups pause
 * and resume the pages they stack, so onPause and onResume are reachable from this package.
 */
public class BaseActivity extends LocaleActivity {
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
