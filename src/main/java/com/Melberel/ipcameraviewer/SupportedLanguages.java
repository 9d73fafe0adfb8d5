/*
 * Lists the locale tags offered as choices: English and two Chinese variants.
 */
package com.Melberel.ipcameraviewer;

public final class SupportedLanguages {
	public static final String[] locales = {"en", "zh-TW", "zh-CN"};
}
