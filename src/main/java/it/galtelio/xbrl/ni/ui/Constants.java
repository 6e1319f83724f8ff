/*
 * Holds the title text and icon file name used by the main window.
 */
package it.galtelio.xbrl.ni.ui;

public class Constants {

	public static final String APP_NAME = "XBRL_NI_GENERATOR";
	public static final String APP_VERSIONE = "20141117-20150212";
	public static final String LOGO_IMG_NAME = "xbrl_logo.jpg";
}
