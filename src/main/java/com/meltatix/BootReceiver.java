package com.meltatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts ISeeYouService_Lite after BOOT_COMPLETED when start at boot (field 0) is "1". */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ISeeYouService_Lite.readSettings(context)[0].equals("1"))
			context.startService(new Intent(context, ISeeYouService_Lite.class));
	}
}
