/*
 * Declares the activity operations the helper code uses: current-view tracking, view and resource
 * lookup by string name, visibility and animation helpers, plus a shared log tag.
 */
package com.elrador;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;

public interface BaseActivity {

	static final String LOG_TAG = "TV5APP";
	/**
	 * Name of the private file that ApplicationActivity checks for, reads as JSON with
	 * emailAddress and password, and deletes when it is unreadable.
	 */
	static final String CREDENTIALS = "app-credential.key";
	
	
	String getCurrentView();
	
	void setCurrentView(String view);
	
	Context getApplicationContext();
	
	Resources getResources();
	
	View getViewById(String viewId);
	
	void applyDrawableToView(Drawable drawable, View view);
	
	Drawable getDrawableById(String drawableId);
	
	void toggleViewVisibility(boolean state, String view);
	
	void toggleGroupOfViewsVisibility(boolean state, String[] views);
	
	void showView(String view);
	
	void hideView(String view);
	
	String getText(String labelId);
	
	int getColor(String colorId);
	
	int getResourceByName(String name, String type);
	
	Animation applyAnimationToView(String animationId, View view);
	
	void animateView(boolean isVisible, String view);
	
	void animateView(boolean isVisible, String view, boolean hasBackground);
	
}
