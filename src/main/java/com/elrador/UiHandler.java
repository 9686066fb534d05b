/*
 * Handler that writes a message's "value" string into the TextView whose id name comes under
 * "uiElement", looking the id up by name in com.elrador.
 */
package com.elrador;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class UiHandler extends Handler {
	
	private Activity activity;
	
	public UiHandler(Activity activity) {
		
		System.out.println("Handler for activity: "+ activity.getClass().getName());
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		Bundle bundle = msg.getData();
		
		String value = bundle.getString("value");
		String uiElement = bundle.getString("uiElement");
		
		Resources resources = activity.getResources();
		final int resourceId = resources.getIdentifier(uiElement, "id", "com.elrador");
		
		// An unknown name yields id 0 and a null view; the NullPointerException that follows is
		// caught, so such a message is dropped.
		try {
			TextView tv = (TextView) activity.findViewById(resourceId);
			tv.setText(value);
		} catch (NullPointerException e) {}
	}
};
