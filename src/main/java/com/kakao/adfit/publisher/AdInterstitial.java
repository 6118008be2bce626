/*
 * Loads a full-screen ad on a background thread and, once the response has content, launches
 * AdInterstitialActivity to show it. Progress is tracked through the state field and the adLoading
 * flag. Outside test mode, loadAd refuses a request within five minutes of the previous fetch,
 * using a timestamp shared by all instances. It also refuses while an ad is showing or loading,
 * and returns silently while another load holds adLoading. Results reach the caller through the
 * loaded, failed and closed listeners, each posted to the main looper. The activity's show and
 * dismiss broadcasts move state to ACTIVE and back to INIT, and the dismiss ends the cycle.
 */
package com.kakao.adfit.publisher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.kakao.adfit.common.b_2;
import com.kakao.adfit.publisher.impl.AdCommon;
import com.kakao.adfit.publisher.impl.AdError;
import com.kakao.adfit.publisher.impl.AdException;
import com.kakao.adfit.publisher.impl.AdInterstitialActivity;
import com.kakao.adfit.publisher.impl.AdParameterBuilder;
import com.kakao.adfit.publisher.impl.AdProtocolHandler;
import com.kakao.adfit.publisher.impl.a_2;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdInterstitial {
  private static final String TAG = "AdInterstitial";

  private static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000;
  /**
   * Because it is static, a fetch by any instance starts the five-minute wait for all of them. The
   * starting value of 0 lets the first request through.
   */
  private static long lastFetchTimestamp = 0;

  /**
   * INIT means idle and LOADING means a request is in flight. READY means content was received but
   * the activity is not yet shown, and ACTIVE means the show broadcast arrived.
   */
  enum InterstitialState {
    INIT, READY, LOADING, ACTIVE
  }

  /**
   * Set by the loadAd call that starts a load and cleared only in notifyAdFailed or
   * notifyAdClosed. It therefore spans the whole load-and-show cycle, not just the request.
   */
  private final AtomicBoolean adLoading = new AtomicBoolean(false);

  /**
   * volatile because it is written both from the loader thread and from callbacks on the main
   * looper.
   */
  private volatile InterstitialState state;
  private final AdParameterBuilder adParameterBuilder;
  private String clientId;
  private final Activity activity;

  private AdView.OnAdLoadedListener onAdLoadedListener;
  private AdView.OnAdFailedListener onAdFailedListener;
  private AdView.OnAdClosedListener onAdClosedListener;

  public AdInterstitial(Activity activity) {
    this(activity, null);
  }

  /**
   * AdInterstitial 객체 생성시 Activity 객체를 전달해 주세요.
   *
   * @param activity 지면이 위치한 액티비티 객체
   */
  public AdInterstitial(Activity activity, String clientId) {
    this.activity = activity;
    // Without a clientId, the field stays null until setClientId is called, and makeAdParams then
    // receives null.
    if (clientId != null) {
      setClientId(clientId);
    }
    adParameterBuilder = AdParameterBuilder.getInstance(this.activity);
    this.state = InterstitialState.INIT;
  }

  /**
   * An AdError is reported as itself; a String is reported as AD_DOWNLOAD_ERROR_FAILTODRAW with
   * that text. The report is posted to the main looper, so state and adLoading are reset only
   * after this method returns.
   */
  private void handleFailure(final Object reason) {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (reason instanceof AdError) {
          AdError retCode = (AdError) reason;
          notifyAdFailed(retCode, retCode.toString());
        } else if (reason instanceof String) {
          String msg = (String) reason;
          notifyAdFailed(AdError.AD_DOWNLOAD_ERROR_FAILTODRAW, msg);
        }
      }
    });

    if (getActivity() != null && dismissReceiver != null) {
      b_2.a(getActivity()).a(dismissReceiver);
    }
  }

  private void onActivityShown() {
    state = InterstitialState.ACTIVE;
  }

  /**
   * Unregisters first so no later broadcast reaches this instance. It then posts notifyAdClosed,
   * which clears adLoading and allows the next load.
   */
  private void onActivityDismissed() {
    state = InterstitialState.INIT;

    if (getActivity() != null && dismissReceiver != null) {
      b_2.a(getActivity()).a(dismissReceiver);
    }

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        notifyAdClosed();
      }
    });
  }

  /**
   * 배너의 로드가 완료된 경우 불리는 리스너
   *
   * @param onAdLoadedListener OnAdLoadedListener
   */
  public void setOnAdLoadedListener(AdView.OnAdLoadedListener onAdLoadedListener) {
    this.onAdLoadedListener = onAdLoadedListener;
  }

  /**
   * 배너의 로드가 실패한 경우 불리는 리스너
   *
   * @param onAdFailedListener OnAdFailedListener
   */
  public void setOnAdFailedListener(AdView.OnAdFailedListener onAdFailedListener) {
    this.onAdFailedListener = onAdFailedListener;
  }

  /**
   * 광고가 닫힌 경우 불리는 리스너
   *
   * @param onAdClosedListener OnAdClosedListener
   */
  public void setOnAdClosedListener(AdView.OnAdClosedListener onAdClosedListener) {
    this.onAdClosedListener = onAdClosedListener;
  }

  /**
   * Interstitial Ad 캐시를 사용할 것인지 여부를 설정합니다.
   *
   * @param useAdCache 사용 여부
   */
  public void setAdCache(boolean useAdCache) {
    AdCommon.setUseAdCache(useAdCache);
  }

  /**
   * Interstitial Ad의 로드 완료 여부를 리턴합니다.
   *
   * @return 로드 완료된 경우 true
   */
  public boolean isReady() {
    return state == InterstitialState.READY;
  }

  /**
   * clientId를 설정합니다.
   *
   * @param clientId 클라이언트 ID
   */
  public void setClientId(String clientId) {
    AdCommon.debug(TAG, "setClientId : " + clientId);
    this.clientId = clientId;
  }

  /**
   * For example, a fetch finishing at 1,000,000 ms and a call at 1,120,000 ms give a gap of
   * 120,000. That is below 300,000, so the call is refused unless test mode is on.
   */
  private boolean canRequestAd() {
    long now = System.currentTimeMillis();
    long gap = now - lastFetchTimestamp;
    AdCommon.debug(TAG, "Current time: " + now);
    AdCommon.debug(TAG, "mPrevAdFetchTimestamp: " + lastFetchTimestamp);
    AdCommon.debug(TAG, "gap: " + gap);

    if (AdCommon.isTestMode()) {
      return true;
    } else {
      return gap >= REFRESH_INTERVAL_MS;
    }
  }

  /**
   * 전면광고를 요청합니다.
   */
  public void loadAd() {
    if (!canRequestAd()) {
      AdCommon.warn("Interstitial Ad can be refreshed after " + (REFRESH_INTERVAL_MS / 1000) + " seconds");
      refuseLoad("Interstitial Ad can be refreshed after " + (REFRESH_INTERVAL_MS / 1000) + " seconds");
      return;
    }

    // INIT and READY both pass this check. state becomes LOADING only once the thread runs, so a
    // load that has just started can slip past here; the compareAndSet below stops it without a
    // callback.
    if (state.equals(InterstitialState.ACTIVE) || state.equals(InterstitialState.LOADING)) {
      refuseLoad("Interstitial Ad is showing now.");
      return;
    }

    if (!adLoading.compareAndSet(false, true)) {
      return;
    }

    new Thread("AdInterstitialLoader") {
      @Override
      public void run() {
        try {
          state = InterstitialState.LOADING;

          String baseUrl = AdCommon.getAdUrl();
          // 파라미터 생성
          Map<String, Object> adParams = adParameterBuilder.makeAdParams(clientId);
          a_2 adResult = AdProtocolHandler.requestAd(getActivity(), baseUrl, adParams);

          // Recorded after every completed request, with or without an ad, but not when requestAd
          // throws.
          lastFetchTimestamp = System.currentTimeMillis();

          if (adResult != null) {
            // A null b() counts as an invalid ad and a null result as no ad; either way,
            // handleFailure reports it.
            if (adResult.b() != null) {
              // Must come first: it sets READY, which startInterstitialActivity checks. OnAdLoaded
              // is posted to the main looper, like the failed and closed callbacks.
              notifyAdLoaded();
              startInterstitialActivity(adResult.b(), adResult.a());
            } else {
              handleFailure(AdError.AD_DOWNLOAD_ERROR_INVALIDAD);
            }
          } else {
            handleFailure(AdError.AD_DOWNLOAD_ERROR_NOAD);
          }
        } catch (AdException e) {
          // An AdException carries its own error. Any other exception is passed to
          // com.kakao.adfit.common.b.a_2, then reported as AD_DOWNLOAD_ERROR_SDKEXCEPTION.
          handleFailure(e.getSdkError());
        } catch (Exception e) {
          com.kakao.adfit.common.b.a_2.a().a(e);
          handleFailure(AdError.AD_DOWNLOAD_ERROR_SDKEXCEPTION);
        }
      }
    }.start();
  }

  /**
   * Reports a refused loadAd on the main looper, leaving the state, adLoading and the receiver of
   * the ad in progress as they are.
   */
  private void refuseLoad(final String message) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        AdCommon.debug(TAG, "adFailed : " + message);
        if (onAdFailedListener != null) {
          onAdFailedListener.OnAdFailed(AdError.AD_DOWNLOAD_ERROR_FAILTODRAW, message);
        }
      }
    });
  }

  /**
   * Runs on the main looper. Resetting to INIT and clearing adLoading lets loadAd start again once
   * the refresh interval has passed.
   */
  private void notifyAdFailed(AdError retCode, String message) {
    AdCommon.debug(TAG, "adFailed : " + message);
    state = InterstitialState.INIT;
    adLoading.set(false);
    if (onAdFailedListener != null) {
      onAdFailedListener.OnAdFailed(retCode, message);
    }
  }

  private void notifyAdLoaded() {
    state = InterstitialState.READY;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (onAdLoadedListener != null) {
          onAdLoadedListener.OnAdLoaded();
        }
      }
    });
  }

  private void notifyAdClosed() {
    AdCommon.debug(TAG, "adClosed");
    adLoading.set(false);
    state = InterstitialState.INIT;
    if (onAdClosedListener != null) {
      onAdClosedListener.OnAdClosed();
    }
  }

  /**
   * Field initializers run before the constructor body, so this field is non-null whenever the
   * methods above read it, even though it is declared after them.
   */
  private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null) {
        return;
      }
      // Actions are matched exactly; the same two strings are added to the filter in
      // startInterstitialActivity.
      if (action.equals("com.kakao.adfit.publisher.action.interstitial.show")) {
        onActivityShown();
      } else if (action.equals("com.kakao.adfit.publisher.action.interstitial.dismiss")) {
        onActivityDismissed();
      }
    }
  };

  private Activity getActivity() {
    return activity;
  }

  /**
   * Runs on the loader thread right after notifyAdLoaded, so isReady fails only if state changed
   * in between.
   */
  private void startInterstitialActivity(String content, String contentTraceUrl) {
    if (!isReady()) {
      handleFailure(AdError.AD_DOWNLOAD_ERROR_FAILTODRAW);
      return;
    }

    Activity activity = getActivity();

    Intent intent = new Intent(activity, AdInterstitialActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

    intent.putExtra("com.kakao.adfit.publisher.content", content);
    intent.putExtra("com.kakao.adfit.publisher.contentTraceUrl", contentTraceUrl);
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.kakao.adfit.publisher.action.interstitial.show");
      filter.addAction("com.kakao.adfit.publisher.action.interstitial.dismiss");
      // Registered before startActivity so that the new activity's show broadcast cannot arrive
      // before anything is listening.
      b_2.a(activity).a(dismissReceiver, filter);

      activity.startActivity(intent);
    } catch (Exception e) {
      handleFailure("AdInterstitialActivity must be added in AndroidManifest.xml!");
      AdCommon.debug(TAG, e.toString(), e);
    }
  }
}
