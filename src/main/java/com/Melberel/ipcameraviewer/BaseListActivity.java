package com.Melberel.ipcameraviewer;

/**
 * Base of the option-list screens (view list, more, device functions): the same list screen as
 * BaseActivity2.
 */
public class BaseListActivity extends BaseActivity2 {
}
