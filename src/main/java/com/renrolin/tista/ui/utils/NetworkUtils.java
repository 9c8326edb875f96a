/*
 * Static shortcut that asks the TistaApplication instance whether the internet is connected.
 */
package com.renrolin.tista.ui.utils;

import android.content.Context;

import com.renrolin.tista.TistaApplication;

public class NetworkUtils {

	public static boolean isInternetConnected(Context context) {
		return ((TistaApplication) context.getApplicationContext()).isInternetConnected();
	}
}
