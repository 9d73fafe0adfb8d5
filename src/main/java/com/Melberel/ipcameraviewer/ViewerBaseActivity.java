package com.Melberel.ipcameraviewer;

/**
 * Base of the device page: a screen in the chosen language (LocaleActivity).
 */
public class ViewerBaseActivity extends LocaleActivity {
}
