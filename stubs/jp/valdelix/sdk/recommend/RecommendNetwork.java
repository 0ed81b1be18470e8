// Stand-in for the ad network's recommend ads (jp.valdelix.sdk.recommend.RecommendNetwork), an ad service that is not
// rebuilt here. Calls check initialization with the project's Utils.initCheck; queries answer from the state below,
// which the example host and tests may set; ad screens are plain placeholder views and dialogs that report through
// a ValdelixListenerContainer (opened and loaded when shown, closed when closed, movie finished for the movie).
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

public class RecommendNetwork {
    /** 1: banner on, 0: off. */
    public static int adStatus = 1;
    public static int unreadCount = 0;
    /** 1: external ads on, 0: off. */
    public static int externalAdStatus = 0;
    /** Impression ids of the own ads shown. */
    public static final List<String> ownAdImpressions = new ArrayList<String>();

    private static View areaView;
    private static ValdelixListenerContainer areaContainer;
    private static Dialog interstitial;

    public static void getAdStatus(AdModel model, ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            handler.onSuccess(adStatus);
        }
    }

    public static void getUnreadCount(AdModel model, String location, ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            handler.onSuccess(unreadCount);
        }
    }

    public static void getExternalAdStatus(ValdelixNetworkHandler handler) {
        if (Utils.initCheck(handler)) {
            handler.onSuccess(externalAdStatus);
        }
    }

    public static void openAdScreen(Activity activity, String adRequestCode, AdModel model, String location,
                                    ValdelixWebViewListener2 listener) {
        ValdelixListenerContainer c = new ValdelixListenerContainer(adRequestCode, model, location, listener);
        if (Utils.initCheck(c)) {
            showDialog(activity, c, model.getAdModelString() + " " + location, false);
        }
    }

    public static void openAdArea(Activity activity, ViewGroup parent, String adRequestCode, Rect margin,
                                  AdModel model, String location, AdVerticalAlign valign,
                                  ValdelixWebViewListener2 listener) {
        ValdelixListenerContainer c = new ValdelixListenerContainer(adRequestCode, model, location, listener);
        if (!Utils.initCheck(c)) {
            return;
        }
        closeAdArea(activity, parent);
        ViewGroup group = (parent != null) ? parent : activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity(valign));
        lp.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        areaView = placeholder(activity, model.getAdModelString() + " " + location);
        areaContainer = c;
        group.addView(areaView, lp);
        c.OnOpened();
        c.OnLoaded();
    }

    public static void closeAdArea(Activity activity, ViewGroup parent) {
        if (areaView == null) {
            return;
        }
        ((ViewGroup) areaView.getParent()).removeView(areaView);
        ValdelixListenerContainer c = areaContainer;
        areaView = null;
        areaContainer = null;
        c.OnClosed();
    }

    public static void setAdAreaVisible(Activity activity, ViewGroup parent, boolean visible) {
        if (areaView != null) {
            areaView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void openInterstitial(Activity activity, String location, ValdelixWebViewListener2 listener) {
        openInterstitial(activity, location, "interstitial " + location, false, listener);
    }

    public static void openInterstitial(Activity activity, String location, Point pos, int type,
                                        AdVerticalAlign valign, ValdelixWebViewListener2 listener) {
        Dialog d = openInterstitial(activity, location, "interstitial " + type + " " + location, false, listener);
        if (d != null) {
            WindowManager.LayoutParams wl = d.getWindow().getAttributes();
            wl.gravity = Gravity.LEFT | gravity(valign);
            wl.x = pos.x;
            wl.y = pos.y;
            d.getWindow().setAttributes(wl);
        }
    }

    public static void openInterstitialMovie(Activity activity, String location, ValdelixWebViewListener2 listener) {
        openInterstitial(activity, location, "movie " + location, true, listener);
    }

    public static void closeInterstitial(Activity activity) {
        if (interstitial != null) {
            interstitial.dismiss();
        }
    }

    public static void showOwnAd(String adLocation, String appliIdTo, String impId) {
        if (Utils.initCheck()) {
            ownAdImpressions.add(impId);
        }
    }

    public static void touchOwnAd(Activity activity, String adLocation, String appliIdTo, String impId,
                                  ValdelixWebViewListener2 listener) {
        ValdelixListenerContainer c = new ValdelixListenerContainer(impId, AdModel.PERMANENT, adLocation, listener);
        if (Utils.initCheck(c)) {
            showDialog(activity, c, "own ad " + appliIdTo + " " + adLocation, false);
        }
    }

    private static Dialog openInterstitial(Activity activity, String location, String text, boolean movie,
                                           ValdelixWebViewListener2 listener) {
        ValdelixListenerContainer c = new ValdelixListenerContainer(null, AdModel.INTERSTITIAL, location, listener);
        if (!Utils.initCheck(c)) {
            return null;
        }
        closeInterstitial(activity);
        interstitial = showDialog(activity, c, text, movie);
        return interstitial;
    }

    private static Dialog showDialog(Activity activity, final ValdelixListenerContainer c, String text,
                                     final boolean movie) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(placeholder(activity, text))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (interstitial == d) {
                    interstitial = null;
                }
                if (movie) {
                    c.OnMovieFinished();
                }
                c.OnClosed();
            }
        });
        dialog.show();
        c.OnOpened();
        c.OnLoaded();
        return dialog;
    }

    private static TextView placeholder(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(150);
        view.setBackgroundColor(Color.rgb(255, 200, 0));
        return view;
    }

    private static int gravity(AdVerticalAlign valign) {
        switch (valign) {
            case TOP:
                return Gravity.TOP;
            case BOTTOM:
                return Gravity.BOTTOM;
            default:
                return Gravity.CENTER_VERTICAL;
        }
    }
}
