/*
 * Points the GCM helper receiver at GCMIntentService by returning that class's canonical name.
 */
package com.obririx.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		Logger.e("GCMReceiver@@@");
		return GCMIntentService.class.getCanonicalName();
	}
}
