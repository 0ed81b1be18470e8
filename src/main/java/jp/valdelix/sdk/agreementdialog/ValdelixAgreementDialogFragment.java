/*
 * Shows an agreement page as a non-cancelable dialog containing a WebView, through whichever
 * fragment API the activity supports. start picks a CreateDlgCore by type, stores it on the
 * fragment and in its arguments, and shows DlgFrgMainJetpack110 for a FragmentActivity or
 * DlgFrgMain otherwise, both under one tag. dismiss finds that fragment by the tag in the activity
 * held in _act. Each fragment builds its dialog through the core, reports STATUS_OPENED when it
 * creates the dialog and STATUS_CLOSED on dismiss, and resizes the window with calcWH when the
 * dialog is shown and again when the configuration changes.
 */
package jp.valdelix.sdk.agreementdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.valdelix.sdk.common.util.LogUtils;

public class ValdelixAgreementDialogFragment 
{
	/**
	 * Set by start, even to null, and replaced when a fragment is rebuilt; dismiss uses it to pick
	 * the fragment manager.
	 */
	static Activity _act;
	
	static final String _tagStr = "ValdelixAgreementDialog";
	
	private static final String _coreKey = "core";
	
	/**
	 * Fixed id given to each WebView so onShow and onConfigurationChanged can find it in the
	 * dialog window.
	 */
	private static final int _webViewId = 1464156758;
	
	/**
	 * Serializable so a core can travel in the fragment's argument Bundle; the three
	 * implementations hold no fields.
	 */
	interface CreateDlgCore extends java.io.Serializable
	{
		Dialog invoke(Bundle savedInstanceState, Context context);
	}
	
	/**
	 * Platform-fragment host, used by start when the activity is not a FragmentActivity.
	 */
	public static class DlgFrgMain extends android.app.DialogFragment
	{
		/**
		 * Assigned before show. A fragment that the system rebuilds takes it back from its
		 * arguments, where start put it.
		 */
		ValdelixAgreementDialogFragment.CreateDlgCore core;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) 
		{
			LogUtils.debug("create dlgfrg");
			if (core == null) {
				// Rebuilt by the system, in a new activity that dismiss must look in.
				core = (CreateDlgCore) getArguments().getSerializable(_coreKey);
				_act = getActivity();
			}

			Dialog dialog = core.invoke(savedInstanceState, getContext());

			// With cancelable off, back presses and outside touches do not close the dialog, so it
			// closes only through dismiss.
			setCancelable(false);
			
			// Runs on every onCreateDialog, including after a rebuild, so the listener can receive
			// OPENED more than once for one start.
			ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_OPENED);
			ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_OPENED);
 			
			return dialog;
		}
		
		@Override
        public void onDismiss(DialogInterface dialog) 
		{
            super.onDismiss(dialog);
            
			ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_CLOSED);
            ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_CLOSED);
		}
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) 
		{
			LogUtils.debug("Change Configuration = " + newConfig.toString());

			super.onConfigurationChanged(newConfig);
			
			// An undefined orientation leaves the size unchanged; otherwise the height is
			// recomputed from the new display metrics.
			if(newConfig.orientation == Configuration.ORIENTATION_UNDEFINED){
				return;
			}
			
			final Dialog dialog = getDialog();
			final View webView = dialog.getWindow().findViewById(_webViewId);
			final Context context = getContext();
			WindowManager.LayoutParams dlgParam = dialog.getWindow().getAttributes();
			dlgParam = SizeOnShowListener.calcWH(dlgParam, context.getResources().getDisplayMetrics(), webView);
			dialog.getWindow().setAttributes(dlgParam);
		}
	}
	
	/**
	 * Keeps the Context only to read display metrics when the dialog is shown.
	 */
	public static class SizeOnShowListener implements DialogInterface.OnShowListener{
		
		private Context context;
		
		public SizeOnShowListener(Context context) {
			this.context = context;
		}

		@Override
		public void onShow(final DialogInterface dialog) {
			final Dialog dl = (Dialog)dialog;
			WindowManager.LayoutParams dlgParam 
				= dl.getWindow().getAttributes();
			final DisplayMetrics dispMs 
				= context.getResources().getDisplayMetrics();
			final View webView 
				= dl.getWindow().findViewById(_webViewId);

			LogUtils.debug("dialog x,y,w,h = " 
					+ dlgParam.x + ", " + dlgParam.y + ", " 
					+ dlgParam.width + ", " + dlgParam.height);
			
			// calcWH changes and returns the same LayoutParams object, and setAttributes is what
			// applies it to the window.
			dlgParam = calcWH(dlgParam, dispMs, webView);
			
			dl.getWindow().setAttributes(dlgParam);
		}
		
		/**
		 * Width becomes WRAP_CONTENT and height a fraction of the screen height; webView is used
		 * only in the log, yet it is dereferenced, so it must be non-null.
		 */
		public static android.view.WindowManager.LayoutParams calcWH
		(android.view.WindowManager.LayoutParams dlgParam, final DisplayMetrics dispMs, final View webView) {
			
			int mh = webView.getMeasuredHeight();
			
			LogUtils.debug("dialog h, mh = " 
					+ webView.getHeight() + ", " + mh);
			
			int sw = dispMs.widthPixels, sh = dispMs.heightPixels;
			
			// Portrait uses 80% of the screen height, landscape 90%
			dlgParam.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// Width below height counts as portrait; a square screen takes the 90% branch.
			// Example: 1080x2400 gives height 1920, and 2400x1080 gives 972.
			if (sw < sh) {
				dlgParam.height = (int)(sh * 0.8);
			}
			else {
				dlgParam.height = (int)(sh * 0.9);
			}
			
			return dlgParam;
		}
	}

	/**
	 * Builds an AlertDialog titled with getTitle whose view is a zoomable WebView showing getHtml;
	 * Types 2 and 3 differ only in using getHtml2 and getHtml3.
	 */
	public static class CreateDlgCoreType1 implements CreateDlgCore
	{
		public Dialog invoke(Bundle savedInstanceState, Context context)
		{
			AlertDialog.Builder dlgBuilder 
			= new AlertDialog.Builder(context);

			final String title = ValdelixAgreementDialog.getTitle();
			final WebView wv = new WebView(context);
			final WebSettings wvs = wv.getSettings();

			dlgBuilder.setTitle(title);
			
			// The HTML bytes are Base64-encoded without padding because loadData is called with
			// the "base64" encoding, so characters such as '#' and '%' reach the WebView
			// unaltered.
			final String srcHtml =
					Base64.encodeToString(ValdelixAgreementDialog.getHtml().getBytes(),
					Base64.NO_PADDING);
					
			wv.setId(_webViewId);

			dlgBuilder.setView(wv);

			wvs.setSupportZoom(true);
			wvs.setBuiltInZoomControls(true);
			wvs.setDisplayZoomControls(false);
			
			final AlertDialog dialog = dlgBuilder.create();
			
			// Page scripts can call the ValdelixJSObject methods under the name returned by its
			// name().
			wvs.setJavaScriptEnabled(true);
			
			final String BridgeJSObjName = ValdelixJSObject.name();
			wv.addJavascriptInterface(new ValdelixJSObject(), BridgeJSObjName);

			wv.loadData(srcHtml, "text/html", "base64");

			// Sizing waits for the show event, when the dialog window and its WebView exist.
			dialog.setOnShowListener(new SizeOnShowListener(context));
			
			return dialog;
		}
	}
	/**
	 * Same construction as Type1, loading getHtml2.
	 */
	public static class CreateDlgCoreType2 implements CreateDlgCore
	{
		public Dialog invoke(Bundle savedInstanceState, Context context)
		{
			AlertDialog.Builder dlgBuilder 
			= new AlertDialog.Builder(context);

			final String title = ValdelixAgreementDialog.getTitle();
			final WebView wv = new WebView(context);
			final WebSettings wvs = wv.getSettings();

			dlgBuilder.setTitle(title);
			
			final String srcHtml =
					Base64.encodeToString(ValdelixAgreementDialog.getHtml2().getBytes(),
					Base64.NO_PADDING);
					
			wv.setId(_webViewId);

			dlgBuilder.setView(wv);

			wvs.setSupportZoom(true);
			wvs.setBuiltInZoomControls(true);
			wvs.setDisplayZoomControls(false);
			
			final AlertDialog dialog = dlgBuilder.create();
			
			wvs.setJavaScriptEnabled(true);
			
			final String BridgeJSObjName = ValdelixJSObject.name();
			wv.addJavascriptInterface(new ValdelixJSObject(), BridgeJSObjName);

			wv.loadData(srcHtml, "text/html", "base64");

			dialog.setOnShowListener(new SizeOnShowListener(context));

			return dialog;
		}
	}

	/**
	 * Same construction as Type1, loading getHtml3.
	 */
	public static class CreateDlgCoreType3 implements CreateDlgCore
	{
		public Dialog invoke(Bundle savedInstanceState, Context context)
		{
			AlertDialog.Builder dlgBuilder 
			= new AlertDialog.Builder(context);

			final String title = ValdelixAgreementDialog.getTitle();
			final WebView wv = new WebView(context);
			final WebSettings wvs = wv.getSettings();

			dlgBuilder.setTitle(title);
			
			final String srcHtml =
					Base64.encodeToString(ValdelixAgreementDialog.getHtml3().getBytes(),
					Base64.NO_PADDING);
					
			wv.setId(_webViewId);

			dlgBuilder.setView(wv);

			wvs.setSupportZoom(true);
			wvs.setBuiltInZoomControls(true);
			wvs.setDisplayZoomControls(false);
			
			final AlertDialog dialog = dlgBuilder.create();
			
			wvs.setJavaScriptEnabled(true);
			
			final String BridgeJSObjName = ValdelixJSObject.name();
			wv.addJavascriptInterface(new ValdelixJSObject(), BridgeJSObjName);

			wv.loadData(srcHtml, "text/html", "base64");

			dialog.setOnShowListener(new SizeOnShowListener(context));

			return dialog;

		}
	}
	
	/**
	 * AndroidX counterpart of DlgFrgMain, used by start for a FragmentActivity; its behavior
	 * matches DlgFrgMain.
	 */
	public static class DlgFrgMainJetpack110 extends DialogFragment
	{
		ValdelixAgreementDialogFragment.CreateDlgCore core;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			LogUtils.debug("create dlgfrg jetpack110");
			if (core == null) {
				// Rebuilt by the system, in a new activity that dismiss must look in.
				core = (CreateDlgCore) getArguments().getSerializable(_coreKey);
				_act = getActivity();
			}

			Dialog dialog = core.invoke(savedInstanceState, getContext());

			setCancelable(false);

			ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_OPENED);
			ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_OPENED);

			return dialog;
		}

		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);

			ValdelixAgreementDialog.setStatus(ValdelixAgreementDialog.STATUS_CLOSED);
			ValdelixAgreementDialog.executeListener(ValdelixAgreementDialog.STATUS_CLOSED);
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			LogUtils.debug("Change Configuration = " + newConfig.toString());

			super.onConfigurationChanged(newConfig);

			if(newConfig.orientation == Configuration.ORIENTATION_UNDEFINED){
				return;
			}

			final Dialog dialog = getDialog();
			final View webView = dialog.getWindow().findViewById(_webViewId);
			final Context context = getContext();
			WindowManager.LayoutParams dlgParam = dialog.getWindow().getAttributes();
			dlgParam = SizeOnShowListener.calcWH(dlgParam, context.getResources().getDisplayMetrics(), webView);
			dialog.getWindow().setAttributes(dlgParam);
		}
	}

    /**
     * A null act still overwrites _act, so a later dismiss also does nothing.
     */
    public static void start(Activity act, int type)
    {	
    	ValdelixAgreementDialogFragment._act = act;
    	if (act == null) {
    		LogUtils.debug("AgreementDialogFlagment start: Activity not correct");
    		return;
    	}

		final Bundle params = new Bundle();	

		CreateDlgCore core = null;
		// Default falls through to case 1, so any type other than 2 or 3 selects Type1; for
		// example type 0 gives Type1.
		switch (type) {
			default:
			case 1: core = new CreateDlgCoreType1(); break;
			case 2: core = new CreateDlgCoreType2(); break;
			case 3: core = new CreateDlgCoreType3(); break;
		}
		// The core is placed in the arguments as well as assigned, so a fragment rebuilt with core
		// null can restore it.
		params.putSerializable(_coreKey, core);
		
    	if (act instanceof FragmentActivity) {
        	LogUtils.debug("try to cast to FragmentActivity");

        	FragmentActivity actSpt = (FragmentActivity) act;
    		FragmentManager fMan = actSpt.getSupportFragmentManager();

    		// A fragment already under the tag blocks a second show, and the new request is
    		// ignored even if it asks for a different type.
    		Fragment frg = fMan.findFragmentByTag(_tagStr);		
    		if (frg != null) {
    			LogUtils.debug("AgreementDialogFlagment start: Flagment already started");
    			return;
    		}
    		
    		DlgFrgMainJetpack110 dlgF = new DlgFrgMainJetpack110();
    		dlgF.core = core;
            dlgF.setArguments(params);
            
            dlgF.show(fMan, _tagStr);        		

    	}else{
    		
        	LogUtils.debug("the case of Activity");

    		android.app.FragmentManager fMan = act.getFragmentManager();

    		android.app.Fragment frg = fMan.findFragmentByTag(_tagStr);
    		if (frg != null) {
    			LogUtils.debug("AgreementDialogFlagment start: Flagment already started");
    			return;
    		}
    		
    		DlgFrgMain dlgF = new DlgFrgMain();
    		dlgF.core = core;
            dlgF.setArguments(params);
            dlgF.show(fMan, _tagStr);        		
    	}
    }

    /**
     * Chooses the same manager kind that start used for this activity and casts the tagged
     * fragment to the matching class.
     */
    public static void dismiss()
    {
    	if (_act == null) {
    		LogUtils.debug("AgreementDialogFlagment dismiss: "
    				+ "Flagment not started");
    		return;
    	}

    	if (_act instanceof FragmentActivity) {
        	FragmentActivity actSpt = (FragmentActivity) _act;
    		FragmentManager fMan = actSpt.getSupportFragmentManager();

    		Fragment frg = fMan.findFragmentByTag(_tagStr);		
    		if (frg != null) {
    			((DlgFrgMainJetpack110) frg).dismiss();
    		}else{
    			LogUtils.debug("AgreementDialogFlagment dismiss: "
    					+ "Flagment not found");
    		}

    	} else {

    		android.app.FragmentManager fMan = _act.getFragmentManager();

    		android.app.Fragment frg = fMan.findFragmentByTag(_tagStr);
    		if (frg != null) {
    			((DlgFrgMain) frg).dismiss();
    		}else{
    			LogUtils.debug("AgreementDialogFlagment dismiss: "
    					+ "Flagment not found");
    		}

    	}
    }

}
