/*
 * Receives web view lifecycle events from the ad SDK and forwards each one as a status string to a
 * single Unity game object and method fixed at construction. Closed, loaded, sound and movie
 * events send fixed words. "opened" is sent only when isListenOpened is set. The failure events
 * send a decimal error code, taking the code carried by an ValdelixException over the errorCode
 * argument. Nothing is sent when either target name is null or empty. The log level is copied in
 * at construction.
 */
package jp.obririx.unity.valdelix.plugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener4;

public class UnityValdelixPluginListener implements ValdelixWebViewListener4 {
	private String		gameObjectName = "";
	private String		functionName = "";
	private boolean		isListenOpened = false;
	private int			verbose = 1;
	
	/**
	 * This constructor leaves isListenOpened false, so onOpened sends nothing to Unity.
	 */
	public UnityValdelixPluginListener(String gameObjectName, String functionName, int verbose) {
		super();
		this.gameObjectName = gameObjectName;
		this.functionName = functionName;
		this.isListenOpened = false;
		this.verbose = verbose;
	}
	
	public UnityValdelixPluginListener(String gameObjectName, String functionName
			, boolean isListenOpened, int verbose) {
		super();
		this.gameObjectName = gameObjectName;
		this.functionName = functionName;
		this.isListenOpened = isListenOpened;
		this.verbose = verbose;
	}

	/**
	 * 		Listener 適用
	 */
	@Override
	public void onOpened(ValdelixListenerContainer container) {
		d("### Listener WebView Opened. (" + isListenOpened + ")");
		if (isListenOpened) {
			unitySendMessage("opened");
		}
	}

	@Override
	public void onClosed(ValdelixListenerContainer container) {
		d("### Listener WebView Closed.");

		unitySendMessage("closed");
	}

	@Override
	public void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description) {
		e("### Listener WebView ClosedWithError.");
		e("### errorCode   = " + Integer.toString(errorCode));
		e("### description = " + description);
		
		// The SDK's errorCode is sent as is, because this event carries no exception to take a
		// code from.
		unitySendMessage(Integer.toString(errorCode));
	}

	@Override
	public void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable e) {
		e("### Listener WebView FailedOpen.");
		e("### Exception = " + e.toString());
		
		// An ValdelixException's own code overrides the errorCode argument, so Unity receives the
		// exception's code.
		int ec = errorCode;
		if (e instanceof ValdelixException) {
			ValdelixException ae = (ValdelixException) e;
			ec = ae.getErrorCodeValue();
		}
		unitySendMessage(Integer.toString(ec));
	}

	@Override
	public void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable e) {
		d("### Listener WebView onFailed.");
		d("### Exception = " + e.toString());
		
		// This uses the same code preference as onFailedOpen, but its logging goes through d,
		// which writes nothing.
		int ec = errorCode;
		if (e instanceof ValdelixException) {
			ValdelixException ae = (ValdelixException) e;
			ec = ae.getErrorCodeValue();
		}
		unitySendMessage(Integer.toString(ec));
	}

	@Override
	public void onLoaded(ValdelixListenerContainer container) {
		d("### Listener WebView onLoaded.");
		
		unitySendMessage("loaded");
	}

	@Override
	public void onSoundUseStarted(ValdelixListenerContainer container) {
		d("### Listener WebView onSoundUseStarted.");
		
		unitySendMessage("soundUseStarted");
	}

	@Override
	public void onSoundUseFinished(ValdelixListenerContainer container) {
		d("### Listener WebView onSoundUseFinished.");
		
		unitySendMessage("soundUseFinished");
	}

	@Override
	public void onMovieFinished(ValdelixListenerContainer container) {
		d("### Listener WebView onMovieFinished.");
		
		unitySendMessage("movieFinished");
	}
	
	
	
	/**
	 * 		Unity 送信
	 */
	private void unitySendMessage(String status) {
		d("UnityRewardNetwork.unitySendMessage to "
				+ gameObjectName + "::" + functionName + "('"
				+ status + "')");
		
		// A listener with a null or empty target drops every event silently; for example, a
		// gameObjectName of "" means no message reaches Unity.
		if (gameObjectName != null && functionName != null) {
			if (!gameObjectName.equals("") && !functionName.equals("")) {
				UnityPlayer.UnitySendMessage(gameObjectName, functionName, status);
			}
		}
	}
	
	
	/**
	 * Logging
	 * @param message
	 */
	private void d(String message) {
		// Debug output is disabled.
	}
	
	private void e(String message) {
		if (verbose >= 1) {
			// The tag is this listener's own toString, so each listener instance logs under its
			// own tag.
			Log.e(toString(), message);
		}
	}


}
