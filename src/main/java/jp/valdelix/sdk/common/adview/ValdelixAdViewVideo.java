/*
 * Shows a full-screen video ad on top of the host activity, reports its progress to a listener
 * container, and sends the AN-4 status posts. The constructor first parses the ad's query string
 * into fields and the shared parameters map. Then prepare builds a black overlay under the
 * activity's content view that holds this VideoView, a poster, the control layer, the error text
 * and an end-page WebView. The icons arrive asynchronously and are attached on the UI thread.
 * Completion, or an error after most of the video has played, loads the end page, and a nested
 * WebViewClient turns its store, repeat and close paths back into calls on the player. close and
 * destroy each tear everything down at most once.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixClickId;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewClient;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VideoView that owns its own overlay. Constructing one attaches it to the activity at once, and
 * close or destroy removes it. Most fields are set once by parseQuery and only read after that.
 */
public class ValdelixAdViewVideo extends VideoView {
  protected Activity _activity;
  protected ValdelixListenerContainer _container = null;
  protected ValdelixConstsForSDK.SdkType _sdkType = null;
  protected boolean _autoPlay = false;
  /**
   * Set from the query by parseQuery and URL-decoded there. It must be present, because prepare
   * builds the cache file name from it without a null check.
   */
  private String movie_url = null;
  private String poster_url_rect = null;
  /**
   * After parseQuery it carries the extra is_sdk, ad_id_to, ad_type and ad_model parameters.
   * goToStore loads it into the end-page WebView.
   */
  private String store_url = null;
  private String ad_id_to = null; // in webview loadURL
  private String ad_id_from = null; // in webview loadURL
  /**
   * Only the value "1" turns sound on. That gives full volume, the sound_on icon, the
   * OnSoundUseStarted call and the noisy-audio receiver. Null or any other value mutes the player.
   */
  private String movie_voice_flg = null;
  private String appli_id_to = null;
  private String ad_type = null;
  private String country_code = null;
  private String category_id = null;
  /**
   * Created fresh by ValdelixClickId.newClickId for each instance. It is sent with every AN-4 post
   * and registered together with appli_id_to and package_name after a successful post.
   */
  private String click_id = null; // for click id
  private String package_name = null;

  // for sound
  private BroadcastReceiver audioBecomingNoisy = null; // 動画が流れているときに鳴っている音をオフにすることを検知するためのreceiver

  // for sound notification
  private boolean hasCalledOnSoundUseStarted = false; // OnSoundUseFinishedコールのために、OnSoundUseStartedがコールされたかどうかをチェックする

  private boolean hasCalledOnMovieFinished = false; // OnMovieFinishedを２回呼ばないようにチェックする

  // for AN-4
  private boolean hasSentAN4Status1 = false;
  /**
   * The base AN-4 parameters written by parseQuery. Each post copies this map and adds "status" to
   * the copy, so "status" never ends up in the map itself. destroy clears it.
   */
  private final HashMap<String, String> parameters = new HashMap<>();
  /**
   * Shared by every AN-4 post, whatever its status. Any successful reply sets hasSentAN4Status1,
   * so after a successful status 3 post, play also stops sending status 1.
   */
  private final ValdelixHttpJsonResponseHandler AN4JsonHandler = new ValdelixHttpJsonResponseHandler() {
    // A reply counts as a success only when error_code is exactly "100000000". A missing
    // error_code makes getString throw JSONException, which is caught and logged as Error 2.
    @Override
    protected void onSuccess(JSONObject json) {
      try {
        if ("100000000".equals(json.getString("error_code"))) {
          hasSentAN4Status1 = true;
          LogUtils.debug("########## Success : AN-4 Success. ##########");
          ValdelixClickId.registItem(click_id, appli_id_to, package_name);
        } else {
          LogUtils.debug("########## Error 1 : AN-4 Error. ##########");
        }
        // toString(4) pretty-prints with four-space indentation and can itself throw
        // JSONException, which the same catch handles.
        LogUtils.debug(json.toString(4));
      } catch (JSONException e) {
        LogUtils.debug("########## Error 2 : AN-4 Error. ##########");
        LogUtils.printStackTrace(e);
      }
    }

    // The stack trace is logged only when the server body came back as JSON. With a null json,
    // only the fixed error line is written.
    @Override
    protected void onFailure(Throwable error, JSONObject json) {
      LogUtils.debug("########## Error 3 : AN-4 Error. ##########");
      if (json != null) {
        LogUtils.debug(json.toString());
        LogUtils.printStackTrace(error);
      }
    }
  };

  // for UI
  private RelativeLayout UILayout = null;
  /**
   * Stays null when autoPlay is set or no poster URL was given. The null check in setVisibility
   * makes hiding it harmless in that case.
   */
  private ImageView ivPoster = null;
  private ImageView ivPlay = null;
  private ImageView ivStop = null;
  private ImageView ivBack = null;
  private ImageView ivDl = null;
  private ImageView ivSound = null;
  private ProgressBar pBar = null;
  private TextView tvTime = null;
  private TextView tvError = null;
  /**
   * Set by the back icon's callback to the scaled icon height. The sound/time row reads it as its
   * own height when it is built on the UI thread.
   */
  private int topHeight = 0; // topボタンのレイアウト高さ

  // for UIのタイミング
  private long lastTouch = 0;

  // for 終了画面
  private ValdelixAdViewCore webView = null;

  // for 常时监视播放状况
  private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

  private String _query;
  /**
   * isClosing and isDestroying are never reset. Once an instance is closed, it cannot be reopened.
   */
  private boolean isClosing = false;
  private boolean isDestroying = false;


  /**
   * Everything runs from the constructor, so a single new call already adds the overlay to the
   * activity, starts fetching icons and sets the video source.
   */
  public ValdelixAdViewVideo(Activity activity,
                              ValdelixListenerContainer container,
                              ValdelixConstsForSDK.SdkType sdkType,
                              String query,
                              boolean autoPlay) {
    super(activity);
    _activity = activity;
    _container = container;
    _sdkType = sdkType;
    _query = query;
    _autoPlay = autoPlay;
    // Must run before prepare. prepare reads movie_url, poster_url_rect, movie_voice_flg and the
    // parameters map that parseQuery fills.
    parseQuery();
    prepare();
  }


  // ========== 可见/不可见の切り替え ==========
  private void setUILayoutVisible() {
    setVisibility(UILayout, View.VISIBLE);
  }

  private void setUILayoutInvisible() {
    setVisibility(UILayout, View.INVISIBLE);
  }

  private void setPosterImageInvisible() {
    setVisibility(ivPoster, View.INVISIBLE);
  }

  private void setPlayButtonVisible() {
    setVisibility(ivPlay, View.VISIBLE);
  }

  private void setPlayButtonInvisible() {
    setVisibility(ivPlay, View.INVISIBLE);
  }

  private void setStopButtonVisible() {
    setVisibility(ivStop, View.VISIBLE);
  }

  private void setStopButtonInvisible() {
    setVisibility(ivStop, View.INVISIBLE);
  }

  private void setProgressBarVisible() {
    setVisibility(pBar, View.VISIBLE);
  }

  private void setProgressBarInvisible() {
    setVisibility(pBar, View.INVISIBLE);
  }

  private void setWebViewVisible() {
    setVisibility(webView, View.VISIBLE);
  }

  private void setWebViewInvisible() {
    setVisibility(webView, View.INVISIBLE);
  }

  private void setErrorMessageVisible() {
    setVisibility(tvError, View.VISIBLE);
  }

  private void setErrorMessageInvisible() {
    setVisibility(tvError, View.INVISIBLE);
  }

  /**
   * Every show/hide helper goes through here. It does nothing for views whose async load has not
   * finished yet, so callers never need their own null checks.
   */
  private void setVisibility(View view, int state) {
    if (view == null) {
      return;
    }
    view.setVisibility(state);
    // bringToFront moves the view to the top of its parent's drawing order. This includes views
    // being hidden, so whichever view was touched last ends up on top.
    view.bringToFront();
  }


  // ========== 状態通知 ==========
  protected void callBackOnOpened() {
    // Each callBack method is silent when no container was passed in.
    if (_container != null) {
      LogUtils.debug("### ValdelixAdViewVideo: call OnOpened()");
      _container.OnOpened();
    }
  }

  protected void callBackOnClosed() {
    if (_container != null) {
      LogUtils.debug("### ValdelixAdViewVideo: call OnClosed()");
      _container.OnClosed();
    }
  }

  protected void callBackOnLoaded() {
    if (_container != null) {
      LogUtils.debug("### ValdelixAdViewVideo: call OnLoaded()");
      _container.OnLoaded();
    }
  }

  /**
   * The flags change only when a container exists. Without a container, OnSoundUseFinished is
   * never sent.
   */
  protected void callBackOnSoundUseStarted() {
    if (_container != null) {
      LogUtils.debug("### ValdelixAdViewVideo: call OnSoundUseStarted()");
      _container.OnSoundUseStarted();
      // callBackOnSoundUseFinished()をコールするかチェックするフラグを最新状態に設定する
      hasCalledOnSoundUseStarted = true;
      // Clearing the flag here allows one OnMovieFinished per sound session. prepare calls this
      // only when movie_voice_flg is "1".
      hasCalledOnMovieFinished = false;
    }
  }

  /**
   * hasCalledOnSoundUseStarted is not cleared afterwards. The isClosing guard in close is what
   * limits this to one call.
   */
  protected void callBackOnSoundUseFinished() {
    // OnSoundUseStartedがコールされた後にのみ、コールする
    if ((_container != null) && hasCalledOnSoundUseStarted) {
      LogUtils.debug("### ValdelixAdViewVideo: call OnSoundUseFinished()");
      _container.OnSoundUseFinished();
    }
  }

  /**
   * repeat does not reset this flag, so a replayed video reaching its end again does not call
   * OnMovieFinished a second time.
   */
  protected void callBackOnMovieFinished() {
    if ((_container != null) && (hasCalledOnMovieFinished == false)) {
      LogUtils.debug("### ValdelixAdViewVideo: call OnMovieFinished()");
      _container.OnMovieFinished();
      // 一度コールされたことを記憶しておく
      hasCalledOnMovieFinished = true;
    }
  }


  // ========== 処理 ==========
  public void prepare() {
    // Builds the whole view tree and the playback listeners. Each call adds another overlay to the
    // content view and schedules another timer task, so it runs once, from the constructor. Icon
    // fetches finish later in any order, and every one of them attaches its view inside
    // runOnUiThread.
    LogUtils.debug("### ValdelixAdViewVideo: prepare() start");
    // android.R.id.content is the activity's content root. Adding the overlay as its last child
    // draws it over the app's own views.
    ViewGroup baseView = _activity.findViewById(android.R.id.content);
    final RelativeLayout parent = new RelativeLayout(_activity);
    parent.setBackgroundColor(Color.BLACK);
    baseView.addView(parent, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    parent.setVisibility(View.VISIBLE);
    // parentのタッチイベントを本体のonTouchEventに渡す
    // A touch shows the control layer; during playback updateTimeTask hides it 2.9 s after the last touch.
    parent.setOnTouchListener((v, event) -> {
      // Records the touch time that updateTimeTask compares against, then shows the controls.
      lastTouch = System.currentTimeMillis();
      setUILayoutVisible();
      // Passing the event on keeps the VideoView's own touch handling.
      return onTouchEvent(event);
    });
    final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    param.addRule(RelativeLayout.CENTER_IN_PARENT);
    parent.addView(this, param);

    // Focus is requested so that this view, not the views underneath it, gets key and touch focus
    // while the ad is shown.
    setFocusable(true);
    setFocusableInTouchMode(true);
    if (!requestFocus()) requestFocusFromTouch();

    // 画面幅480を基準とした拡大率
    final float scale;
    // On API 30 and later, the width comes from the window bounds minus the navigation-bar and
    // cutout insets. For example, 1080 px bounds with no side insets gives 1080 / 480 = 2.25.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowMetrics metric = _activity.getWindowManager().getCurrentWindowMetrics();
      Insets insets = metric.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
      int insetsWidth = insets.right + insets.left;
      int insetsHeight = insets.top + insets.bottom;
      Rect bounds = metric.getBounds();
      Size realSize = new Size(bounds.width() - insetsWidth, bounds.height() - insetsHeight);
      scale = realSize.getWidth() / 480f;
    } else {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      _activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      // Before API 30, the raw display width is used instead, with no inset adjustment.
      scale = displayMetrics.widthPixels / 480f;
    }

    // UIレイアウト作成
    UILayout = new RelativeLayout(_activity);
    // Control layer for the play/stop, back, download and sound/time views. updateTimeTask hides
    // it during playback, and stop shows it again.
    UILayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // ローディング画像作成
    pBar = new ProgressBar(_activity, null, android.R.attr.progressBarStyleLargeInverse);
    // The spinner is centred in the control layer and stays visible until onPrepared hides it.
    pBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    final RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    UILayout.addView(pBar, progressBarParams);

    // エラーメッセージ作成
    tvError = new TextView(_activity);
    // Tapping the error text closes the whole ad. That tap is the only way out of the error state
    // that this view provides.
    tvError.setText(ValdelixAdViewOwn.VIDEO_AD_UI_ERROR_TEXT);
    tvError.setTextColor(Color.LTGRAY);
    tvError.setBackgroundColor(Color.argb(0xAA, 0x00, 0x00, 0x00));
    tvError.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    tvError.setGravity(Gravity.CENTER);
    tvError.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
    tvError.setOnClickListener(v -> {
      close();
    });

    // 終了画面
    setErrorMessageInvisible();
    // The error text starts hidden and the spinner shown. Both views stay null-safe until the
    // overlay has attached them.
    setProgressBarVisible();
    // The end-page WebView is created now but only added to the overlay when the video finishes.
    webView = ValdelixWebViewActivity.createWebView(_activity, _sdkType, _container);
    // The client receives this player so that end-page links can call downloadNow, repeat, close
    // and stopEnd.
    webView.setWebViewClient(new WebViewClientForAdViewVideo(_activity, _container, this));
    WebSettings webViewSet = webView.getSettings();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // SDK 35(Android 15, VanillaIceCream)以上で非推奨となる
      webViewSet.setDatabaseEnabled(true);
    }
    webViewSet.setDomStorageEnabled(true);
    webViewSet.setJavaScriptEnabled(true);
    webViewSet.setJavaScriptCanOpenWindowsAutomatically(true);// リミットなし JS OpenWindow
    webViewSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    webViewSet.setAllowFileAccess(true); // 动画媒体文件读取许可

    // ポスター画像作成（オートプレイの場合は行わない）
    if ((poster_url_rect != null) && (poster_url_rect.length() > 1) && (_autoPlay == false)) {
      // The poster is cached under "res/" plus the last path segment of its URL, so ".../a/b.png"
      // becomes "res/b.png". A URL of length 0 or 1 skips the poster.
      StorageFileManager.getFile(poster_url_rect, "res/" + poster_url_rect.substring(poster_url_rect.lastIndexOf("/") + 1), new StorageFileManager.StorageManagerHandler() {
        @Override
        public void onFinished(String originalUrl, String resourcePath) {
          // Adding in the order poster, control layer, error text puts the later views above the
          // earlier ones.
          ValdelixAdViewVideo.this.ivPoster = new ImageView(_activity);
          ValdelixAdViewVideo.this.ivPoster.setImageBitmap(BitmapFactory.decodeFile(resourcePath));
          _activity.runOnUiThread(() -> {
            // The poster reuses the video's MATCH_PARENT, centred layout params, so it covers the
            // video until play hides it.
            parent.addView(ValdelixAdViewVideo.this.ivPoster, param);
            parent.addView(ValdelixAdViewVideo.this.UILayout);
            parent.addView(ValdelixAdViewVideo.this.tvError);
          });
        }

        @Override
        public void onFailed(String url, Exception e) {
          LogUtils.printStackTrace(e);
          // Without the poster, the control layer and the error text are still added.
          _activity.runOnUiThread(() -> {
            parent.addView(ValdelixAdViewVideo.this.UILayout);
            parent.addView(ValdelixAdViewVideo.this.tvError);
          });
        }
      });
    } else {
      // ポスター画像を表示しない場合は、UILayoutとエラーメッセージを追加する
      _activity.runOnUiThread(() -> {
        // With no poster, the control layer and the error text are attached straight away in the
        // same order.
        parent.addView(UILayout);
        parent.addView(tvError);
      });
    }

    // プレイイメージ作成
    StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + "media_player/play.png", "media_player/play.png", new StorageFileManager.StorageManagerHandler() {
      // The play icon shows and its click calls play. Every icon size in this method is the
      // bitmap's size times scale.
      @Override
      public void onFinished(String originalUrl, String resourcePath) {
        ValdelixAdViewVideo.this.ivPlay = new ImageView(_activity);
        Bitmap img = BitmapFactory.decodeFile(resourcePath);
        ValdelixAdViewVideo.this.ivPlay.setImageBitmap(img);
        // Icon size is the bitmap size times scale.
        final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (img.getWidth() * scale), (int) (img.getHeight() * scale));
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        ValdelixAdViewVideo.this.ivPlay.setLayoutParams(param);
        ValdelixAdViewVideo.this.ivPlay.setOnClickListener((v) -> play());
        // Hidden until onPrepared or stop makes it visible.
        setPlayButtonInvisible();
        _activity.runOnUiThread(() -> ValdelixAdViewVideo.this.UILayout.addView(ValdelixAdViewVideo.this.ivPlay));
      }

      @Override
      public void onFailed(String url, Exception e) {
        LogUtils.printStackTrace(e);
        // Failing to fetch the play, stop, back or download icon closes the whole ad. A missing
        // sound icon only gets logged.
        close();
      }
    });

    // ストップイメージ作成
    StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + "media_player/stop.png", "media_player/stop.png", new StorageFileManager.StorageManagerHandler() {
      // The stop icon sits centred in the same spot as the play icon. Only one of the two is
      // visible at a time.
      @Override
      public void onFinished(String originalUrl, String resourcePath) {
        ValdelixAdViewVideo.this.ivStop = new ImageView(_activity);
        Bitmap img = BitmapFactory.decodeFile(resourcePath);
        ValdelixAdViewVideo.this.ivStop.setImageBitmap(img);
        final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (img.getWidth() * scale), (int) (img.getHeight() * scale));
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        ValdelixAdViewVideo.this.ivStop.setLayoutParams(param);
        ValdelixAdViewVideo.this.ivStop.setOnClickListener((v) -> stop());
        setStopButtonInvisible();
        _activity.runOnUiThread(() -> ValdelixAdViewVideo.this.UILayout.addView(ValdelixAdViewVideo.this.ivStop));
      }

      @Override
      public void onFailed(String url, Exception e) {
        LogUtils.printStackTrace(e);
        close();
      }
    });

    // バックボタンイメージ作成
    StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK, ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK, new StorageFileManager.StorageManagerHandler() {
      // The back icon at the top left closes the ad. Its scaled height becomes topHeight for the
      // sound row on the right.
      @Override
      public void onFinished(String originalUrl, String resourcePath) {
        ValdelixAdViewVideo.this.ivBack = new ImageView(_activity);
        Bitmap img = BitmapFactory.decodeFile(resourcePath);
        ValdelixAdViewVideo.this.ivBack.setImageBitmap(img);
        topHeight = (int) (img.getHeight() * scale);
        final RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (img.getWidth() * scale), topHeight);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ValdelixAdViewVideo.this.ivBack.setLayoutParams(param);
        ValdelixAdViewVideo.this.ivBack.setOnClickListener((v) -> close());
        _activity.runOnUiThread(() -> ValdelixAdViewVideo.this.UILayout.addView(ValdelixAdViewVideo.this.ivBack));
      }

      @Override
      public void onFailed(String url, Exception e) {
        LogUtils.printStackTrace(e);
        close();
      }
    });

    // DLボタンイメージ作成
    StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL, ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL, new StorageFileManager.StorageManagerHandler() {
      // The download button sits centred at the bottom. Its tap calls downloadNow(false), which
      // posts status 3.
      @Override
      public void onFinished(String originalUrl, String resourcePath) {
        ValdelixAdViewVideo.this.ivDl = new ImageView(_activity);
        Bitmap img = BitmapFactory.decodeFile(resourcePath);
        ValdelixAdViewVideo.this.ivDl.setImageBitmap(img);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (img.getWidth() * scale), (int) (img.getHeight() * scale));
        param.addRule(RelativeLayout.CENTER_HORIZONTAL);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ValdelixAdViewVideo.this.ivDl.setLayoutParams(param);
        ValdelixAdViewVideo.this.ivDl.setOnClickListener((v) -> downloadNow(false));
        _activity.runOnUiThread(() -> ValdelixAdViewVideo.this.UILayout.addView(ValdelixAdViewVideo.this.ivDl));
      }

      @Override
      public void onFailed(String url, Exception e) {
        LogUtils.printStackTrace(e);
        close();
      }
    });

    // SE制御
    setSoundEffectsEnabled(false);
    // サウンドボタンイメージ作成
    String img_url;
    // The sound flag decides the icon, the OnSoundUseStarted call and whether the receiver is
    // registered. onPrepared checks the same flag again to set the volume.
    if ("1".equals(movie_voice_flg)) {
      // ============== 动画有声音源场合 ============
      // OnSoundUseStarted状態通知
      callBackOnSoundUseStarted();
      img_url = "media_player/sound_on.png";

      // for sound
      audioBecomingNoisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // 音声出力が切り替わる場合（イヤホンが外れた場合など）、再生中の動画を停止する
          if (isPlaying()) {
            // stop pauses playback and brings back the controls. This happens when the audio route
            // changes, for example when headphones are unplugged.
            stop();
          }
        }
      };
      // Registered only in the sound case. destroy unregisters it only when it is non-null, which
      // matches this condition.
      _activity.registerReceiver(audioBecomingNoisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    } else {
      img_url = "media_player/sound_off.png";
    }
    StorageFileManager.getFile(ValdelixAdViewOwn.get_VIDEO_AD_UI_URL_PREFIX() + img_url, img_url, new StorageFileManager.StorageManagerHandler() {
      // The sound icon gets no click listener, so it only shows whether the ad plays with sound.
      // tvTime is created here too, so the countdown exists only if this icon loads.
      @Override
      public void onFinished(String originalUrl, String resourcePath) {
        ValdelixAdViewVideo.this.ivSound = new ImageView(_activity);
        Bitmap img = BitmapFactory.decodeFile(resourcePath);
        ValdelixAdViewVideo.this.ivSound.setImageBitmap(img);
        ValdelixAdViewVideo.this.ivSound.setLayoutParams(new RelativeLayout.LayoutParams((int) (img.getWidth() * scale), (int) (img.getHeight() * scale)));

        LinearLayout.LayoutParams tvTimeParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // With scale 2.25 the gap is 36 px.
        tvTimeParam.leftMargin = (int) (16 * scale);/* timeLabelをbutonと少し離すためにmargin */
        tvTimeParam.topMargin = 0;
        tvTime = new TextView(_activity);
        tvTime.setLayoutParams(tvTimeParam);
        tvTime.setText("-00:00");
        tvTime.setGravity(Gravity.CENTER_VERTICAL);
        tvTime.setTextColor(Color.LTGRAY);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        _activity.runOnUiThread(() -> {
          // The row is topHeight tall, so it lines up with the back icon on the opposite corner.
          final RelativeLayout.LayoutParams soundRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                  topHeight);
          soundRowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          soundRowParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
          // サウンドボタンと残り時間を横並びにする
          LinearLayout liLayout = new LinearLayout(_activity);
          liLayout.setOrientation(LinearLayout.HORIZONTAL);
          liLayout.setLayoutParams(soundRowParams);
          liLayout.setGravity(Gravity.CENTER_VERTICAL);
          liLayout.addView(ValdelixAdViewVideo.this.ivSound); /* ==== サウンドボタンを追加 ==== */
          liLayout.addView(ValdelixAdViewVideo.this.tvTime); /* ==== 再生終了までの残り時間を表す文字列を追加 ==== */
          ValdelixAdViewVideo.this.UILayout.addView(liLayout);
        });
      }

      @Override
      public void onFailed(String url, Exception e) {
        LogUtils.printStackTrace(e);
      }
    });
    // Runs once the media source is ready. The play button is shown even when autoPlay will start
    // playback 200 ms later, and play then hides it.
    setOnPreparedListener(mp -> {
      LogUtils.debug("### VideoView: onPrepared");
      if ("1".equals(movie_voice_flg)) {
        mp.setVolume(1.0F, 1.0F);
      } else {
        mp.setVolume(0.0F, 0.0F);
      }
      setProgressBarInvisible();
      setPlayButtonVisible();
      callBackOnOpened(); // "onOpened"を通知
      if (_autoPlay) {
        // The Handler posts to the main looper, so play runs on the UI thread after a 200 ms
        // delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          LogUtils.debug("■■■■■■■■■■■■ play");
          play();
        }, 200);
      }
    });
    // Normal end of playback. It sends OnMovieFinished and AN-4 status 2, then builds the end-page
    // URL or closes the ad.
    setOnCompletionListener(mp -> {
      LogUtils.debug("### VideoView: onCompletion");
      callBackOnMovieFinished();
      HashMap<String, String> statusParams = new HashMap<>(parameters);
      statusParams.put("status", "2"); // 完了
      ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND).post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), statusParams, AN4JsonHandler);
      // 終了画面の表示
      LogUtils.debug("### 終了画面の表示");
      // The getParent check adds the WebView only once, even when the video is replayed and
      // finishes again.
      if (webView.getParent() == null) {
        parent.addView(webView);
        LogUtils.debug("### 終了画面を追加 parent.addView(webView)");
      }
      // The map is empty only when _query was null. Otherwise parseQuery puts 11 keys, even when
      // their values are null.
      if (parameters.size() == 0) {
        LogUtils.debug("### 必要なパラメタがないので終了1");
        close();
        return;
      }
      StringBuilder query = new StringBuilder();
      // Only creative_id, ad_location, ad_model, impression_id, install_flg and display_number go
      // into the URL, and each must be non-empty. HashMap iteration order is unspecified, so their
      // order in the URL can vary.
      for (String key : parameters.keySet()) {
        if (("creative_id".equals(key)) || ("ad_location".equals(key)) || ("ad_model".equals(key))
                || ("impression_id".equals(key)) || ("install_flg".equals(key))
                || ("display_number".equals(key))) {
          if (TextUtils.isEmpty(parameters.get(key))) {
            // 必須
            LogUtils.debug("### 必要なパラメタがないので終了2");
            close();
            return;
          }
          try {
            // The first key gets "?" and the rest get "&". For example, creative_id=5 then
            // ad_model=x gives "?creative_id=5&ad_model=x".
            if (query.length() == 0) {
              query.append("?");
            } else {
              query.append("&");
            }
            // Values are URL-encoded as UTF-8, but the ad_id_to and ad_id_from values appended
            // below are not.
            query.append(key).append("=").append(URLEncoder.encode(parameters.get(key), "utf-8"));
          } catch (UnsupportedEncodingException e) {
          }
        }
      }
      // Reaching this point means all six required keys were appended, so the query already starts
      // with "?" and "&ad_id_to=" can follow directly.
      if (ad_id_to != null) {
        query.append("&ad_id_to=").append(ad_id_to);
        if (ad_id_from != null) {
          query.append("&ad_id_from=").append(ad_id_from);
        } else {
          LogUtils.debug("### 必要なパラメタがないので終了4");
          close();
          return;
        }
      } else {
        LogUtils.debug("### 必要なパラメタがないので終了3");
        close();
        return;
      }

      // The controls are hidden before the page loads, so only the WebView is visible over the
      // last video frame.
      setUILayoutInvisible();
      LogUtils.debug("### 終了ページをロード");
      webView.loadUrl(ValdelixApiUrl.URL.RECOMMEND_L16_APP_MOVIE_END.getUrl() + query);
      setWebViewVisible();
    });
    // If the player fails after at least 90% of the video has played, the same end-page steps as
    // onCompletion run. For example, duration 30000 ms and position 27300 ms gives 27300 * 100 /
    // 30000 = 91.
    setOnErrorListener((mp, what, extra) -> {
      LogUtils.debug("### VideoView: onError");
      if (mp != null) {
        int duration = mp.getDuration();
        int current = mp.getCurrentPosition();
        // A zero duration or position, for example a failure before playback starts, goes straight
        // to the error message.
        if (duration > 0 && current > 0) {
          int progress = current * 100 / duration;
          if (progress >= 90) {
            // 90%以上再生済みであれば再生完了として扱う
            callBackOnMovieFinished();
            HashMap<String, String> statusParams = new HashMap<>(parameters);
            // 例外時は再生完了のstatusを送付
            statusParams.put("status", "2");
            ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND).post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), statusParams, AN4JsonHandler);
            // 終了画面の表示
            LogUtils.debug("### 終了画面の表示");
            if (webView.getParent() == null) {
              parent.addView(webView);
              LogUtils.debug("### 終了画面を追加 parent.addView(webView)");
            }
            if (parameters.size() == 0) {
              LogUtils.debug("### 必要なパラメタがないので終了1");
              close();
              return true;
            }
            StringBuilder query = new StringBuilder();
            for (String key : parameters.keySet()) {
              if (("creative_id".equals(key)) || ("ad_location".equals(key)) || ("ad_model".equals(key))
                      || ("impression_id".equals(key)) || ("install_flg".equals(key))
                      || ("display_number".equals(key))) {
                if (TextUtils.isEmpty(parameters.get(key))) {
                  // 必須
                  LogUtils.debug("### 必要なパラメタがないので終了2");
                  close();
                  return true;
                }
                try {
                  if (query.length() == 0) {
                    query.append("?");
                  } else {
                    query.append("&");
                  }
                  query.append(key).append("=").append(URLEncoder.encode(parameters.get(key), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                }
              }
            }
            if (ad_id_to != null) {
              query.append("&ad_id_to=").append(ad_id_to);
              if (ad_id_from != null) {
                query.append("&ad_id_from=").append(ad_id_from);
              } else {
                LogUtils.debug("### 必要なパラメタがないので終了4");
                close();
                return true;
              }
            } else {
              LogUtils.debug("### 必要なパラメタがないので終了3");
              close();
              return true;
            }

            setUILayoutInvisible();
            LogUtils.debug("### 終了ページをロード");
            webView.loadUrl(ValdelixApiUrl.URL.RECOMMEND_L16_APP_MOVIE_END.getUrl() + query);
            setWebViewVisible();
            return true;
          }
        }
      }
      // Returning true marks the error as handled, so VideoView does not call the completion
      // listener afterwards.
      showErrorMessage();
      return true;
    });
    // OnLoaded is sent synchronously inside prepare, before the video source is set and before any
    // icon has arrived.
    callBackOnLoaded(); // "onLoaded"を通知
    LogUtils.debug("##################### VideoView: setVideo");
    // 内部ファイルがあればそちらを読み取る
    String movie_file = "/movie" + movie_url.substring(movie_url.lastIndexOf("/"));
    LogUtils.debug("##################### movie_file : " + movie_file);
    if (StorageFileManager.checkStorageFile(movie_file)) {
      // 存在するのでファイルパスにセット
      LogUtils.debug("##################### setVideoPath : " + StorageFileManager.getCacheDirPath() + movie_file);
      setVideoPath(StorageFileManager.getCacheDirPath() + movie_file);
    } else {
      // 存在しないのでオンラインのファイルにセット
      setVideoURI(Uri.parse(movie_url));
    }

    // ----------------------------------------------------------------
    // 常时监视播放状况
    // ----------------------------------------------------------------
    final Runnable updateTimeTask = () -> {
      // 残り時間の更新
      if (tvTime != null) {
        // Remaining whole seconds, shown as minutes and seconds. Duration 95000 ms at position
        // 20000 ms gives 75 s, shown as "-01:15".
        int timeInt = (getDuration() - getCurrentPosition()) / 1000;
        tvTime.setText(String.format("-%02d:%02d", timeInt / 60, timeInt % 60));
      }
      // UILayoutが表示状態で再生中の場合
      if ((UILayout != null) && (UILayout.getVisibility() == View.VISIBLE)) {
        // The controls hide automatically only while playing, so after stop they stay up until the
        // next play.
        if (isPlaying()) {
          // 最終タッチから2.9秒以上経過していれば非表示にする
          if ((System.currentTimeMillis() - lastTouch) > 2900L) {
            setUILayoutInvisible();
          }
        }
      }
    };

    // 1秒おきにupdateTimeTaskを実行する
    Runnable show = () -> _activity.runOnUiThread(updateTimeTask);
    // The first run comes after 1 s and then one run every second. Each run is posted to the UI
    // thread because it touches views, and destroy's shutdown stops the repetition.
    scheduler.scheduleAtFixedRate(show, 1, 1, TimeUnit.SECONDS);
  }

  /**
   * Starts or resumes playback, swaps play for stop, and hides the poster and the control layer.
   */
  public void play() {
    super.start();

    setPosterImageInvisible();
    setPlayButtonInvisible();
    setStopButtonVisible();
    setUILayoutInvisible();
    // Status 1 is posted on every play until some AN-4 post succeeds. A pause and resume before
    // that moment posts it again.
    if (hasSentAN4Status1 == false) {
      HashMap<String, String> statusParams = new HashMap<>(parameters);
      statusParams.put("status", "1"); //開始
      ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND).post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), statusParams, AN4JsonHandler);
    }
  }

  /**
   * Pauses playback, swaps stop for play and keeps the controls visible.
   */
  public void stop() {
    super.pause();
    setStopButtonInvisible();
    setPlayButtonVisible();
    setUILayoutVisible();
  }

  /**
   * Called by the end-page client when the end page cannot load. It pauses, hides both buttons and
   * rewinds to 0, so only a back or download tap remains.
   */
  public void stopEnd() {
    LogUtils.debug("### stopEnd ");
    super.pause();
    setStopButtonInvisible();
    setPlayButtonInvisible();
    setUILayoutVisible();
    super.seekTo(0);
  }

  /**
   * Called from the end page. It hides the WebView and clears hasSentAN4Status1 so that play posts
   * status 1 again for the replay, then plays from 0.
   */
  public void repeat() {
    if (webView != null) {
      setWebViewInvisible();
    }
    hasSentAN4Status1 = false;
    super.seekTo(0);
    play();
  }

  /**
   * Called from onPageFinished. It only logs, and setWebViewVisible has already shown the page.
   */
  public void showWebView() {
    LogUtils.debug("### showWebView ");
  }


  // インストール済みならアプリを起動し、そうでなければストアへ移動する
  private void downloadNow(boolean fromEndPage) {
    // Status 4 means the tap came from the end page, and status 3 means the download button.
    HashMap<String, String> statusParams = new HashMap<>(parameters);
    statusParams.put("status", fromEndPage ? "4" : "3");
    ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND).post(ValdelixApiUrl.URL.ANALYSIS_AN4_MOVIE_REGIST.getUrl(), statusParams, AN4JsonHandler);
    ValdelixAdViewOwn.OwnParseList ownParseList = ValdelixAdViewOwn.getOwnParseList(appli_id_to);
    // The app is launched only when both its package and launch class are known and the package is
    // installed. Otherwise the ad ID is written and the store URL is loaded.
    if (ownParseList != null && !TextUtils.isEmpty(ownParseList.getDefaultPackage()) && !TextUtils.isEmpty(ownParseList.getLaunchClass()) && Utils.isInstalledAppli(ownParseList.getDefaultPackage())) {
      openApp(ownParseList.getDefaultPackage(), ownParseList.getLaunchClass());
    } else {
      // Adidの書き込みを行う
      Adid adid = new Adid(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
      adid.writeAdId(ad_id_from, country_code, category_id, ad_type);
      goToStore();
    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK starts the target app in its own task. close runs only after
   * startActivity returns, so a failed launch leaves the ad on screen.
   */
  private void openApp(String packageName, String launchClass) {
    try {
      LogUtils.debug("### video view: インストール済なので起動します : " + launchClass);
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.setClassName(packageName, launchClass);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      _activity.startActivity(intent);
      close();
    } catch (ActivityNotFoundException e) {
      LogUtils.printStackTrace(e);
    } catch (Exception e) {
      LogUtils.printStackTrace(e);
    }
  }

  /**
   * Loads store_url into the hidden end-page WebView and then closes at once. If loadUrl throws,
   * the exception is logged and the ad stays open.
   */
  private void goToStore() {
    try {
      LogUtils.debug("### video view: ストアに移動します: " + store_url);
      setWebViewInvisible();
      webView.loadUrl(store_url);
      close();
    } catch (Exception e) {
      LogUtils.printStackTrace(e);
    }
  }

  /**
   * The control layer is hidden so that only the error text, which closes on tap, can be touched.
   */
  private void showErrorMessage() {
    setUILayoutInvisible();
    setErrorMessageVisible();
  }

  /**
   * Only logs, and layout is not passed on to the superclass here.
   */
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (changed) {
      LogUtils.debug("### VideoView: onLayout changed");
    }
  }

  /**
   * Sends OnSoundUseFinished (only after OnSoundUseStarted), then OnClosed, then tears down.
   * isClosing makes repeated calls from icons, links and failures do nothing.
   */
  public void close() {
    LogUtils.debug("### close:" + isClosing);
    if (isClosing) {
      return;
    }
    isClosing = true;

    callBackOnSoundUseFinished();
    callBackOnClosed();
    destroy();
  }

  /**
   * Public, so it can tear the view down without any listener callbacks. Repeated calls are
   * ignored.
   */
  public void destroy() {
    LogUtils.debug("### destroy:" + isDestroying);
    if (isDestroying) {
      return;
    }
    isDestroying = true;

    // ローディングイメージがまだ表示されていた場合を考慮
    setProgressBarInvisible();

    // 停止
    stopPlayback();
    // shutdown cancels the periodic timer task, so updateTimeTask no longer runs against released
    // views.
    if (scheduler != null) {
      scheduler.shutdown();
    }

    // receiverの破棄
    if ((_activity != null) && (audioBecomingNoisy != null)) {
      _activity.unregisterReceiver(audioBecomingNoisy);
      LogUtils.debug("### unregisterReceiver");
    }

    // 親から切り離す
    _activity.runOnUiThread(() -> {
      // The parent is the black overlay made in prepare. Removing it from the content view also
      // removes the poster, controls, error text and WebView.
      ViewGroup parent = (ViewGroup) ValdelixAdViewVideo.this.getParent();
      if (parent != null) {
        ViewGroup grandParent = (ViewGroup) parent.getParent();
        if (grandParent != null) {
          grandParent.removeView(parent);
        }
      }
    });

    // ハッシュマップのクリア
    if (parameters != null) {
      // Once cleared, later AN-4 posts, such as those from a late WebView callback, carry only
      // their status.
      parameters.clear();
    }
  }

  // クエリの解析
  private void parseQuery() {
    // Splits on "&" and tests every pair against each key with indexOf. A key name appearing
    // anywhere in a pair selects it, and the value starts at its position plus the key and "="
    // length. For example, "x_ad_type=3" gives ad_type "3". A later matching pair overwrites an
    // earlier one.
    if (_query != null) {
      String[] _params = _query.split("&");
      String adModel = null;
      String impressionId = null;
      String adLocation = null;
      String creativeId = null;
      String displayNumber = null;
      String incentiveType = null;
      String installFlg = null;
      for (String param : _params) {
        LogUtils.debug("### webview client: param : " + param);
        int idx;
        // Only movie_url is URL-decoded. All other values are kept exactly as they appear in the
        // query.
        if ((idx = param.indexOf("movie_url")) >= 0) {
          movie_url = param.substring(idx + "movie_url=".length());
          try {
            movie_url = URLDecoder.decode(movie_url, "utf-8");
            LogUtils.debug("movie_url = " + movie_url);
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        }
        if ((idx = param.indexOf("poster_url_rect")) >= 0) {
          poster_url_rect = param.substring(idx + "poster_url_rect=".length());
        }
        if ((idx = param.indexOf("store_url")) >= 0) {
          store_url = param.substring(idx + "store_url=".length());
        }
        if ((idx = param.indexOf("impression_id")) >= 0) {
          impressionId = param.substring(idx + "impression_id=".length());
        }
        if ((idx = param.indexOf("ad_model")) >= 0) {
          adModel = param.substring(idx + "ad_model=".length());
        }
        if ((idx = param.indexOf("ad_type")) >= 0) {
          ad_type = param.substring(idx + "ad_type=".length());
        }
        if ((idx = param.indexOf("ad_location")) >= 0) {
          adLocation = param.substring(idx + "ad_location=".length());
        }
        if ((idx = param.indexOf("appli_id_to")) >= 0) {
          appli_id_to = param.substring(idx + "appli_id_to=".length());
        }
        if ((idx = param.indexOf("creative_id")) >= 0) {
          creativeId = param.substring(idx + "creative_id=".length());
        }
        if ((idx = param.indexOf("display_number")) >= 0) {
          displayNumber = param.substring(idx + "display_number=".length());
        }
        if ((idx = param.indexOf("incentive_type")) >= 0) {
          incentiveType = param.substring(idx + "incentive_type=".length());
        }
        if ((idx = param.indexOf("install_flg")) >= 0) {
          installFlg = param.substring(idx + "install_flg=".length());
        }
        if ((idx = param.indexOf("ad_id_to")) >= 0) {
          ad_id_to = param.substring(idx + "ad_id_to=".length());
        }
        if ((idx = param.indexOf("ad_id_from")) >= 0) {
          ad_id_from = param.substring(idx + "ad_id_from=".length());
        }
        if ((idx = param.indexOf("movie_voice_flg")) >= 0) {
          movie_voice_flg = param.substring(idx + "movie_voice_flg=".length());
        }
        if ((idx = param.indexOf("country_code")) >= 0) {
          country_code = param.substring(idx + "country_code=".length());
        }
        if ((idx = param.indexOf("category_id")) >= 0) {
          category_id = param.substring(idx + "category_id=".length());
        }
        if ((idx = param.indexOf("default_package")) >= 0) {
          package_name = param.substring(idx + "default_package=".length());
        }
      }

      // ストアURLにパラメタを追加
      if (!TextUtils.isEmpty(store_url)) {
        // "&" is used when the URL already has "?" after its first character, otherwise "?". So
        // ".../app?id=9" becomes ".../app?id=9&is_sdk=1". ad_id_to, ad_type and ad_model are then
        // appended unencoded when non-empty.
        store_url += (store_url.indexOf("?") > 0 ? "&" : "?") + "is_sdk=1";
        if (!TextUtils.isEmpty(ad_id_to)) {
          store_url += "&ad_id_to=" + ad_id_to;
        }
        if (!TextUtils.isEmpty(ad_type)) {
          store_url += "&ad_type=" + ad_type;
        }
        if (!TextUtils.isEmpty(adModel)) {
          store_url += "&ad_model=" + adModel;
        }
      }

      // click idの決定
      click_id = ValdelixClickId.newClickId();

      LogUtils.debug("### webview client: ext-app/movie URL : " + movie_url);
      // AN-4で使うパラメタを保存
      parameters.put("system", "ad");
      // Keys are put even when their value is null, which is why a missing required value shows up
      // as empty in the completion handler rather than as a missing key.
      parameters.put("impression_id", impressionId);
      parameters.put("ad_model", adModel);
      parameters.put("ad_type", ad_type);
      parameters.put("ad_location", adLocation);
      parameters.put("appli_id_to", appli_id_to);
      parameters.put("creative_id", creativeId);
      parameters.put("display_number", displayNumber);
      parameters.put("incentive_type", incentiveType);
      parameters.put("install_flg", installFlg);
      parameters.put("click_id", click_id);
    }
  }


  // ****************************************** //
  // 終了画面用WebViewClient
  // ****************************************** //
  private static class WebViewClientForAdViewVideo extends ValdelixWebViewClient {
    private boolean mIsFailure = false;
    /**
     * Held weakly, so the WebView's client does not keep the player reachable. Each callback
     * dereferences get() directly.
     */
    private final WeakReference<ValdelixAdViewVideo> video;

    /**
     * The activity and container go to the base client, and the player is kept only through the
     * weak reference.
     */
    public WebViewClientForAdViewVideo(Activity activity, ValdelixListenerContainer container, ValdelixAdViewVideo video) {
      super(activity, container);
      this.video = new WeakReference<>(video);
    }

    /**
     * URLのパスに応じて、リピート・終了・ストア移動を行う
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Uses only the URL path, minus one leading slash. For example, a link whose path is
      // "/store" calls downloadNow(true), and its host and query are ignored.
      URI uri;
      try {
        uri = new URI(url);
      } catch (URISyntaxException e) {
        LogUtils.printStackTrace(e);
        // An unparseable URL returns false, so the WebView loads it itself.
        return false;
      }
      String event = uri.getPath();

      if ((event != null) && event.startsWith("/")) {
        event = event.substring(1);
      }
      // An opaque URL such as tel: or mailto: has no path and goes to the base client.
      switch (event != null ? event : "") {
        // Returning true for the three known paths stops the WebView from loading them.
        case "store":// ダウンロードを選択した場合
          video.get().downloadNow(true);
          return true;
        // "movie" and "repeat" both replay the video from the start.
        case "movie":
        case "repeat":// リピートを選択した場合
          video.get().repeat();
          return true;
        case "close":// この画面を閉じる場合
          video.get().close();
          return true;
      }
      // Any other path, including the end page's own links, is left to the base client.
      return super.shouldOverrideUrlLoading(view, url);
    }

    // Android Version 4でコール可能性あり
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // リソースが取得できなかった？
      video.get().stopEnd();
      // An error of the page sets this, and the flag is never reset, so every later onPageFinished
      // closes the core view without a callback.
      mIsFailure = true;
      // stopEnd and the flag run before the base client's own error handling.
      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    // Android Version 6.0からはこちらをコール
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
      // リソースが取得できなかった？ Only the page itself failing ends it, not one of its images.
      if (request.isForMainFrame()) {
        // stopEnd rewinds and hides the play and stop buttons, leaving only the back and download
        // icons.
        video.get().stopEnd();
        mIsFailure = true;
      }
      super.onReceivedError(view, request, e);
    }

    /**
     * A failed main frame closes the core view without a callback and skips showWebView and the
     * base handling. Otherwise the base client continues as usual.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
      if (mIsFailure) {
        LogUtils.debug("### onPageFinished: View を閉じます");
        if (view instanceof ValdelixAdViewCore) {
          ((ValdelixAdViewCore) view).closeWithoutCallback();
        }
        return;
      }
      LogUtils.debug("### WebViewClientForAdViewVideo: call onPageFinished()");
      video.get().showWebView();
      super.onPageFinished(view, url);
    }

    /**
     * Replaces the base client's failed-open handling with stopEnd alone, and no listener method
     * is called from here.
     */
    @Override
    protected void callBackOnFailedOpen(Throwable err) {
      LogUtils.debug("### WebViewClientForAdViewVideo: call OnFailedOpen()");
      video.get().stopEnd();
    }
  }
}
