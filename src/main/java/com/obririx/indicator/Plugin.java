/*
 * A singleton that Unity drives through static entry points to show and hide a spinning ring image
 * over the current activity. show counts calls in a static reference count, and only the first
 * call after a hide posts UI work. That work lazily builds a full-screen RelativeLayout, places a
 * scaled ImageView on it by alignment rules, starts an endless rotation and keeps the screen on.
 * hide resets the count and reverses the UI work. The callBack methods send JSON strings back to a
 * named Unity game object.
 */
package com.obririx.indicator;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Plugin {
	//-------------------------------------------------------------------------
	// Member
	//-------------------------------------------------------------------------
	public static Activity m_activity = null;
	public static String m_packageName = "";
	private static Plugin m_instance = null;
	private static String m_gameObject = "";
	private static ImageView imgView;
	private static RelativeLayout layout;
	/**
	 * Counts show calls since the last hide; the UI is only touched when this goes from 0 to 1.
	 */
	private static int refCount = 0;
	/**
	 * Size in pixels at a 1280-pixel screen height, scaled to the real height when the view is
	 * built.
	 */
	private static int m_imageSize = 256;
	private static int m_xpos = 0;
	private static int m_ypos = 0;

	//-------------------------------------------------------------------------
	// Shared Instance
	//-------------------------------------------------------------------------
	private Plugin() {
		// Needs UnityPlayer.currentActivity to be non-null when the instance is first created.
		m_activity = UnityPlayer.currentActivity;
		m_packageName = m_activity.getPackageName();
	}

	public static Plugin getInstance() {

		if (m_instance == null) {
			m_instance = new Plugin();
		}

		return m_instance;
	}

	public void setGameObject(String gameObject) {
		m_gameObject = gameObject;
	}

	public void setDebugMode(boolean value) {
		Logger.setDebugMode(value);
	}
	
	public void show(int x, int y){
		final int x_pos = x;
		final int y_pos = y;
		final Activity activity = UnityPlayer.currentActivity;

		Logger.d("show (ref:"+Integer.toString(refCount)+")");
		
		// Later show calls only raise the count, so any new position they pass is ignored until
		// hide runs.
		refCount += 1;
		
		if (refCount == 1){
			activity.runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					// x is -1 for left and 0 for center, and any other value means right; y is 1
					// for top and 0 for center, and any other value means bottom, so Show(1, -1)
					// puts the ring at the bottom right.
					int xpos = RelativeLayout.CENTER_HORIZONTAL;
					int ypos = RelativeLayout.CENTER_VERTICAL;
	
					if(x_pos == -1){
						xpos = RelativeLayout.ALIGN_PARENT_LEFT;
					}else if(x_pos == 0){
						xpos = RelativeLayout.CENTER_HORIZONTAL;
					}else{
						xpos = RelativeLayout.ALIGN_PARENT_RIGHT;
					}
	
					if(y_pos == 1){
						ypos = RelativeLayout.ALIGN_PARENT_TOP;
					}else if(y_pos == 0){
						ypos = RelativeLayout.CENTER_VERTICAL;
					}else{
						ypos = RelativeLayout.ALIGN_PARENT_BOTTOM;
					}
	
					// The layout and image are created on the first show and are reused afterward.
					if (layout == null){
						layout = new RelativeLayout(activity);
	
						RelativeLayout.LayoutParams params_full = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						activity.addContentView(layout, params_full);
	
						// The scale follows the screen height: at 1920 pixels it is 1.5, so the
						// default 256 becomes 384 pixels.
						float scale = (float)activity.getResources().getDisplayMetrics().heightPixels / (float)1280;
	
						RelativeLayout.LayoutParams params_img = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params_img.addRule(xpos);
						params_img.addRule(ypos);
						// Stores the rule verbs so that a later show can remove them before adding
						// new ones.
						m_xpos = xpos;
						m_ypos = ypos;
						params_img.width = (int)(m_imageSize * scale);
						params_img.height = (int)(m_imageSize * scale);
						imgView = new ImageView(activity);
						imgView.setLayoutParams(params_img);
						// Looks up the drawable by its name at runtime, in the activity's own
						// package.
						int id = activity.getResources().getIdentifier("ui_loading_mark_ring", "drawable", activity.getPackageName());
						imgView.setImageResource(id);
						layout.addView(imgView);
						createAnimation();
	
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}else{
						// リングの表示位置を変更
						if(m_xpos != xpos || m_ypos != ypos){
							RelativeLayout.LayoutParams params_img = (RelativeLayout.LayoutParams)imgView.getLayoutParams();
							// Removes the old verbs so that the view does not hold two conflicting
							// alignment rules.
							params_img.removeRule(m_xpos);
							params_img.removeRule(m_ypos);
							params_img.addRule(xpos);
							params_img.addRule(ypos);
							m_xpos = xpos;
							m_ypos = ypos;
							imgView.setLayoutParams(params_img);
						}
						
						// Restarts the spin, because hide cleared the animation.
						createAnimation();
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				}
			});
		}
	}
	
	private void createAnimation(){
		// Pivots at half the view's own width and height, so the image turns about its center.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		// Animation.INFINITE repeats the spin without end, at one full turn per second.
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1000);
		imgView.startAnimation(anim);
		imgView.setVisibility(View.VISIBLE);
	}

	public void hide(){
		//一度でも呼ばれていなければ何もしない
		if (refCount <= 0)
		{
			return;
		}
		
		// Sets the count to zero instead of lowering it, so one hide ends any number of shows.
		refCount = 0;
		final Activity activity = UnityPlayer.currentActivity;
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				imgView.clearAnimation();
				imgView.setVisibility(View.GONE);
			}
		});
	}
	
	// ---------------------------------------------------------------
	// static
	// ---------------------------------------------------------------
	public static void SetGameObject(String gameObject) {
		getInstance().setGameObject(gameObject);
	}

	public static void SetDebugMode(boolean value) {
		getInstance().setDebugMode(value);
	}

	public static void Show(int x, int y){
		getInstance().show(x, y);
	}

	public static void Hide(){
		getInstance().hide();
	}

	public static void SetSize(int size){
		// The size is applied only when the image view is created, so a view that already exists
		// keeps its size.
		m_imageSize = size;
	}

	// ---------------------------------------------------------------
	// CallBack(Message)
	// ---------------------------------------------------------------
	public static void callBack(String message) {
		// m_gameObject starts as an empty string, so the message is sent even before SetGameObject
		// is called.
		if (UnityPlayer.currentActivity != null && m_gameObject != null) {
			UnityPlayer.UnitySendMessage(m_gameObject, "CallBack", message);
		}
	}

	// ---------------------------------------------------------------
	// CallBack(Generic)
	// ---------------------------------------------------------------
	public static void callBack(String function, int r_value, String result) {
		// Create JSON Object
		JSONObject json = new JSONObject();
		
		// If a put fails, the error is only logged, and the JSON built so far is still sent.
		try {
			json.put("function", function);
			json.put("return",   r_value);
			json.put("result",   result);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}
		
		// Produces a string such as {"function":"Show","return":0,"result":"ok"}.
		callBack(json.toString());
	}
	
	public static void callBackMessage(String function, int r_value, String title, String message) {
		// Create JSON Object
		JSONObject json = new JSONObject();
		JSONObject dict = new JSONObject();
		
		try {
			dict.put("title", title);
			dict.put("message", message);

			json.put("function", function);
			json.put("return",   r_value);
			// Here result is a nested object holding title and message, not a plain string.
			json.put("result",   dict);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}
		
		callBack(json.toString());
	}
}
