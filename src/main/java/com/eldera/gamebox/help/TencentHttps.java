/*
 * Holds the QQ app credentials that ShareUtil passes to its QQ and QZone handlers.
 */
package com.eldera.gamebox.help;

public class TencentHttps {
	
	public static final String APP_ID = "YOUR_QQ_APP_ID";
	public static final String APP_KEY = "YOUR_QQ_APP_KEY" ;
	public static final String KEY =  "YOUR_KEY";
}
