package com.kakao.adfit.publisher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kakao.adfit.common.http.AsyncRequest;
import com.kakao.adfit.common.report.ErrorReporter;
import com.kakao.adfit.common.util.DisplayUtils;
import com.kakao.adfit.common.util.PermissionUtils;
import com.kakao.adfit.publisher.impl.AdCache;
import com.kakao.adfit.publisher.impl.AdCommon;
import com.kakao.adfit.publisher.impl.AdError;
import com.kakao.adfit.publisher.impl.AdInfo;
import com.kakao.adfit.publisher.impl.AdRefresher;
import com.kakao.adfit.publisher.impl.AdWebView;
import com.kakao.adfit.publisher.impl.animation.AnimationController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 광고 갱신 시 2개 웹 뷰를 번갈아가면서 보여줌.
 */

public class AdView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "AdView";
    private static final int DEFAULT_REQUEST_INTERVAL = 60;
    private static final int MIN_REQUEST_INTERVAL = 10;
    private static final int MAX_REQUEST_INTERVAL = 120;

    /**
     * Stays true until the first successful swapWebViews(). While it is true, showAd() skips
     * animations and swaps directly.
     */
    private final AtomicBoolean firstLoad = new AtomicBoolean(true);

    protected AdWebView[] webViews;

    /**
     * These two index the pair in webViews. currentIndex is the shown view and previousIndex is
     * the one being loaded; swapWebViews() keeps them different.
     */
    protected int currentIndex = 1;
    protected int previousIndex = 0;

    /**
     * 광고 View의 Container (container 영역 아래에 2개 webviews 가 중첩되어서 위치함)
     */
    private RelativeLayout container = null;

    /**
     * 광고 슬롯 폭 (dp)
     */
    private int slotWidth = 0;

    /**
     * 광고 슬롯 높이 (dp)
     */
    private int slotHeight = 0;

    /**
     * 광고 View 상태 관리 (REFRESH / DEFAULT / OPENED)
     */
    private ViewState viewState = ViewState.REFRESH;

    /**
     * RefreshInterval
     */
    private int requestInterval = DEFAULT_REQUEST_INTERVAL;

    /**
     * Slot Client ID (xml, code 에서 설정)
     */
    private String clientId = null;

    /**
     * Container 의 BackgroundColor
     */
    private int backgroundColor = 0;

    /**
     * 광고 View 표시 여부 (Default : false)
     */
    private boolean viewVisible = false;

    /**
     * 광고 WebView의 RenderPriority (default : NORMAL)
     */
    private RenderPriority webViewRenderPriority = null;

    /**
     * 광고 Animation 변경을 위한 컨트롤러
     */
    private AnimationController animationController = null;

    /**
     * 광고 Animation 변경을 위한 Hide 동작
     */
    private Animation animationHide = null;

    /**
     * 광고 Animation 변경을 위한 Show 동작
     */
    private Animation animationShow = null;

    /**
     * 광고 Animation 변경 타입
     */
    private AnimationType animationType = AnimationType.NONE;

    /**
     * 광고 자동 갱신을 수행한다.
     */
    private AdRefresher refresher;

    /**
     * AdView 광고 요청 전 광고 URL을  전달하기 위한 리스너
     */
    private OnAdWillLoadListener adWillLoadListener;

    /**
     * AdView 광고가 성공적으로 로드되었음을 전달하기 위한 리스너
     */
    private OnAdLoadedListener adLoadedListener;

    /**
     * AdView 광고 요청 실패시 호출 되는 리스너
     */
    private OnAdFailedListener adFailedListener;

    /**
     * 광고 클릭에 의해 표출된 화면이 사라졌음을 호출하는 리스너
     */
    private OnAdClosedListener adClosedListener;

    /**
     * 광고 클릭시 호출되는 리스너
     */
    private OnAdClickedListener adClickedListener;

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // With a non-empty clientId set, auto refresh runs only while both the window and the view
        // are visible.
        if (this.getClientId() != null && this.getClientId().length() > 0) {
            if (refresher != null) {
                refresher.setAutoRefreshEnabled(visibility == VISIBLE && viewVisible);
            }
        }
    }

    /**
     * 표시 여부에 따라 자동 갱신을 켜거나 끈다
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        viewVisible = (visibility == VISIBLE);

        if (refresher != null) {
            refresher.setAutoRefreshEnabled(viewVisible);
        }
    }

    /** 자원회수
     * AdFit Ad 동작 종료 (Destroy)
     */
    public void destroy() {
        // 자원이 이미 반환되었을 경우, 무시
        if (refresher == null && webViews == null) return;

        try {
            if (refresher != null) {
                refresher.destroy();
                refresher = null;
            }

            // Both web views are destroyed before the container is cleared. Exceptions are
            // swallowed so that webViews is still nulled below.
            destroyWebView(previousIndex);
            destroyWebView(currentIndex);

            if (container != null) {
                container.setVisibility(View.GONE);
                container.removeAllViews();
                container = null;
            }

            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } catch (Exception e) {
            // ignore
        }
        webViews = null;
        AdCommon.info("Terminated AdFit Ad");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // 디자인 모드에서는 Text View만 표시
        if (this.isInEditMode() == false) {
            // A view that was destroyed and then reattached is initialized again.
            if (webViews == null) {
                initialize();
            }
        } else {
            container = new RelativeLayout(getContext());
            container.setVisibility(View.VISIBLE);
            container.setGravity(Gravity.CENTER);
            container.setBackgroundColor(Color.argb(255, 0, 153, 204));

            TextView text = new TextView(getContext());
            text.setTextColor(Color.WHITE);
            text.setTextSize(slotHeight / 2);
            text.setText("AdFit Ad Area");
            text.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            tlp.addRule(CENTER_IN_PARENT);

            container.addView(text, tlp);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, toPixels(slotHeight));
            lp.addRule(BELOW);
            addView(container, lp);

            setVisibility(View.VISIBLE);
        }
        AdCommon.debug(TAG, "onAttachedToWindow()");
    }

    @Override
    protected void onDetachedFromWindow() {
        AdCommon.debug(TAG, "onDetachedFromWindow()");

        if (refresher != null) {
            AdCommon.warn("Ad has been detached from window. Stop ad refresh.");
            // Detaching only pauses refresh. The web views and refresher stay until destroy() is
            // called.
            refresher.setAutoRefreshEnabled(false);
        }

        super.onDetachedFromWindow();
    }

    public boolean isViewVisible() {
        return viewVisible;
    }

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // IDE에서 오류 안뜨도록 하기 위함 (IDE 미리보기 가능)
        if (!this.isInEditMode()) {
            ErrorReporter.getInstance().init(context.getApplicationContext(), "YOUR_ERROR_REPORTER_KEY");
            ErrorReporter.getInstance().start();

            if (attrs != null)
                readAttributes(context, attrs);
            webViewRenderPriority = RenderPriority.NORMAL;
            // Records the visibility set from XML, because setVisibility() may not have been
            // called yet.
            viewVisible = (this.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * xml 을 통해 Property 가 셋팅됨.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (context == null || attrs == null) return;

        // A missing attribute gives 60, and the value still goes through the clamp in
        // setRequestInterval().
        setRequestInterval(attrs.getAttributeIntValue(null, "refreshInterval", DEFAULT_REQUEST_INTERVAL));

        String clientIdAttr = attrs.getAttributeValue(null, "clientId");

        // A blank or whitespace-only clientId attribute is ignored and leaves the field unchanged.
        if (clientIdAttr != null && !clientIdAttr.trim().equals("")) {
            setClientId(clientIdAttr);
        }
    }

    /**
     * @return RefreshInterval
     */
    public int getRequestInterval() {
        return requestInterval;
    }

    /**
     * @param refreshInterval RefreshInterval set
     */
    public void setRequestInterval(int refreshInterval) {
        // Test mode takes the value as is. Otherwise it is clamped to 10..120, so 5 becomes 10 and
        // 300 becomes 120.
        if (AdCommon.isTestMode()) {
            this.requestInterval = refreshInterval;
            return;
        } else if (refreshInterval < MIN_REQUEST_INTERVAL) {
            this.requestInterval = MIN_REQUEST_INTERVAL;
        } else if (refreshInterval > MAX_REQUEST_INTERVAL) {
            this.requestInterval = MAX_REQUEST_INTERVAL;
        } else {
            this.requestInterval = refreshInterval;
        }
   }

    /**
     * 광고틀 사이즈 변경
     *
     * @param adSize : 가로x세로 (dp)
     */
    public void setAdUnitSize(String adSize) {

        if (adSize == null) return;
        String[] splitedUnitSize = adSize.toLowerCase().split("x");
        if (splitedUnitSize.length != 2) return;

        // The sizes are stored before the checks below. Called before attach (container is null),
        // the call only stores them, and initialize() uses slotHeight later. Non-numeric parts
        // throw NumberFormatException.
        this.slotWidth = Integer.parseInt(splitedUnitSize[0]);
        this.slotHeight = Integer.parseInt(splitedUnitSize[1]);

        if (slotWidth < 0 || slotHeight < 0) return;
        if (container == null) return;

        // 폭이 320 인 경우 MATCH_PARENT 로 적용
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((slotWidth == 320) ? LayoutParams.MATCH_PARENT : toPixels(slotWidth), toPixels(slotHeight));
        container.setLayoutParams(lp);
    }

    /**
     * DisPlay 된 광고 View 의 상태
     */
    public ViewState getAdViewState() {
        return viewState;
    }

    /**
     * 광고 View 상태를 DEFAULT 로 되돌린다
     */
    public void resetAdViewState() {
        this.viewState = ViewState.DEFAULT;
    }

    /**
     * 광고 Slot ClientId
     */
    public String getClientId() {
        return this.clientId;
    }

    public void setClientId(String clientId) {
        AdCommon.debug(TAG, "setClientId : " + clientId);
        this.clientId = clientId;
    }

    @Override
    public void setBackgroundColor(int color) {
        AdCommon.debug(TAG, "setBackgroundColor : " + color);
        this.backgroundColor = color;
    }

    /**
     * 광고 로드전 광고 확인(invoke) 가능한 광고 주소 Delegate
     */
    protected void notifyAdWillLoad(String adUrl) {

        if (adWillLoadListener != null) {
            adWillLoadListener.OnAdWillLoad(adUrl);
        } else {
            AdCommon.info("Ad will be loaded : " + adUrl);
        }
    }

    /**
     * 광고 로딩 성공시 Delegate
     */
    protected void notifyAdLoaded() {
        // Moving to DEFAULT is what lets touches and clicks reach the new ad.
        this.resetAdViewState();

        if (adLoadedListener != null) {
            adLoadedListener.OnAdLoaded();
        } else {
            AdCommon.info("Ad has been downloaded");
        }
    }

    /**
     * 광고 로딩 실패시 Delegate (오류원인, 오류문구 전달받음)
     */
    public void adFailed(AdError errorCode, String message) {
        // A null code becomes SDKEXCEPTION and a null message becomes the code's text, so the
        // listener never gets nulls.
        AdError ec = (errorCode == null) ? AdError.AD_DOWNLOAD_ERROR_SDKEXCEPTION : errorCode;
        String msg = (message == null) ? ec.toString() : message;

        if (adFailedListener != null) {
            adFailedListener.OnAdFailed(ec, msg);
        } else {
            AdCommon.warn("Ad downloading has been failed : " + msg);
        }
    }

    /**
     * 전면 화면이 닫혀질 때 광고 슬롯 Delegate
     */
    private void notifyAdClosed() {
        AdCommon.debug(TAG, "adClosed");
        if (adClosedListener != null) {
            // The close callback fires only if the ad was opened. The state returns to DEFAULT
            // either way.
            if (this.getAdViewState().isOpened()) {
                adClosedListener.OnAdClosed();
            }
        }
        this.resetAdViewState();
    }

    /**
     * 광고 Click 시 Delegate
     */
    private void notifyAdClicked(AdInfo ad) {

        // OPENED is set before click tracking and the listener call, so taps made in between are
        // already ignored by handleOpen().
        viewState = ViewState.OPENED;

        if (ad != null && ad.getClickUrl() != null) {
            AdCommon.debug(TAG, "adClicked - turl : " + ad.getClickUrl());
            requestAsyncUrl(ad.getClickUrl());
        }

        if (adClickedListener != null) {
            adClickedListener.OnAdClicked();
        }
    }

    /**
     * 광고 Animation 변경 Hide
     */
    public Animation getAnimationHide() {
        return animationHide;
    }

    public void setAnimationHide(Animation animationHide) {
        this.animationHide = animationHide;
    }

    /**
     * 광고 Animation 변경 Show
     */
    public Animation getAnimationShow() {
        return animationShow;
    }

    public void setAnimationShow(Animation animationShow) {
        this.animationShow = animationShow;
    }

    /**
     * 광고 Animation 변경 타입
     */
    public AnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(AnimationType type) {
        this.animationType = type;
    }

    /**
     * 초기화 동작 (onAttachedToWindow() 에서 호출)
     */
    private void initialize() {
        AdCommon.debug(TAG, "initialize");

        setFocusable(true);
        setFocusableInTouchMode(true);

        // 뷰 크기 확인을 위해
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Scroll 동작 없음 (x, y)
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setBackgroundDrawable(null);
        container = new RelativeLayout(this.getContext());
        container.setVisibility(GONE);
        container.setGravity(Gravity.CENTER);
        container.setBackgroundColor(backgroundColor);

        // Container 위치를 지정.
        LayoutParams clp = new LayoutParams(LayoutParams.MATCH_PARENT, toPixels(slotHeight));
        clp.addRule(BELOW);
        addView(container, clp);

        webViews = new AdWebView[2];

        // Without both permissions no refresher is created, so no ads are requested. A
        // non-cancelable dialog is also shown.
        if (checkPermissions() == true) {
            refresher = new AdRefresher(this) {
                @Override
                public void updateAd(AdInfo ad) {
                    try {
                        if (ad != null) {
                            // REFRESH must be set before renderAd() so that showAd() accepts the
                            // ready event and touches are blocked while loading.
                            viewState = ViewState.REFRESH;
                            renderAd(ad);
                        } else {
                            adFailed(AdError.AD_DOWNLOAD_ERROR_NOAD, AdError.AD_DOWNLOAD_ERROR_NOAD.toString());
                        }
                    } catch (Exception e) {
                        if (ad != null) {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("adfit_ad_html", ad.getHtml());
                            ErrorReporter.getInstance().addExtras(map);
                        }
                        ErrorReporter.getInstance().report(e);
                    }
                }
            };

            // The refresher starts disabled. It is enabled by visibility changes, resume() or
            // closing an opened ad.
            refresher.setAutoRefreshEnabled(false);
            AdCommon.info("Activated AdFit Ad");

            // Animation 객체 설정
            animationController = new AnimationController(this, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Only the start of Hide disables taps on the outgoing view and blocks its URL
                    // loading. This keeps a click from landing on an ad that is being replaced.
                    if (!(animation.equals(getAnimationHide()))) return;

                    try {
                        if (getActiveView() != null) {
                            getActiveView().setOnGestureSingleTapUpListener(null);
                            getActiveView().setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // 광고 전환 중에는 URL 이동 차단
                                    AdCommon.debug(TAG, "!!! Ad has been changing. Not allowed url moving !!!");
                                    return true;
                                }
                            });
                        }
                    } catch (Exception e) {
                        ErrorReporter.getInstance().report(e);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Hide 종료 후 WebView 를 전환하고 Show 수행
                            if (animation.equals(getAnimationHide()) && swapWebViews()) {
                                startAnimation(getAnimationShow());
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            AdCommon.error("Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml");
            adFailed(AdError.AD_DOWNLOAD_ERROR_PERMISSION_DENIED, "Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml");
            setAnimationType(AnimationType.NONE);

            new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("AdFit Android SDK")
                    .setMessage("Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml")
                    .setCancelable(false)
                    .show();
        }
    }

    /** index에 맞는 WebView 생성 및 이벤트 설정
     * @return 생성된 WebView (숨김 상태), 실패 시 null
     */
    private AdWebView createWebView(int index) {

        if (container == null) return null;

        try {
            // An existing view in this slot is reused after reset(). It stays GONE until
            // swapWebViews() shows it.
            if (webViews[index] == null) {
                AdCommon.debug(TAG, "WEBVIEW #" + index + " 생성!!");
                webViews[index] = new AdWebView(getContext());
            }
            webViews[index].reset();
            setWebViewListeners(webViews[index]); // 웹뷰와 AdView 델리게이트 연결
            webViews[index].setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            adFailed(AdError.AD_DOWNLOAD_ERROR_SDKEXCEPTION, e.toString());
            return null;
        }
        return webViews[index];
    }

    /**
     * index에 맞는 WebView 제거
     */
    private void destroyWebView(int index) {
        try {
            if (webViews[index] == null) return;

            AdCommon.debug(TAG, "WEBVIEW #" + index + " 제거!!");
            container.removeView(webViews[index]);
            webViews[index].destroy();
            webViews[index] = null;
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 시스템이 필요로 하는 권한
     */
    private boolean checkPermissions() {
        boolean result = true;
        if (PermissionUtils.hasPermission(getContext(), "android.permission.INTERNET") == false) {
            AdCommon.error("android.permission.INTERNET permission must be added in AndroidManifest.xml!");
            result = false;
        }

        if (PermissionUtils.hasPermission(getContext(), "android.permission.ACCESS_NETWORK_STATE") == false) {
            AdCommon.error("android.permission.ACCESS_NETWORK_STATE permission must be added in AndroidManifest.xml!");
            result = false;
        }
        return result;
    }

    /**
     * WebView 의 준비, 오류, 닫힘 이벤트 리스너 설정
     */
    private void setWebViewListeners(AdWebView webView) {
        if (webView == null) return;

        webView.setOnReadyListener(new AdWebView.OnReadyListener() {
            @Override
            public void onReady() {
                AdCommon.debug(TAG, "!!!! onShowAdScreen !!!!");
                if (showAd() == true) {
                    notifyAdLoaded();
                }
            }
        });

        webView.setOnErrorListener(new AdWebView.OnErrorListener() {
            @Override
            public void onError(String errorCode, String message) {
                adFailed(
                        AdError.AD_DOWNLOAD_ERROR_FAILTODRAW,
                        AdError.AD_DOWNLOAD_ERROR_FAILTODRAW
                                .toString()
                                + " : " + errorCode + " on " + message);
            }
        });

        // 전면 광고 클릭 후 닫혀졌을 때 Delegate 호출
        webView.setOnCloseListener(new AdWebView.OnCloseListener() {
            @Override
            public void onClose() {
                AdCommon.debug(TAG, "!!!! onClose !!!!");

                // Closing the opened screen turns auto refresh back on, since handleOpen() turned
                // it off.
                if (refresher != null) {
                    refresher.setAutoRefreshEnabled(true);
                }
                notifyAdClosed();
            }
        });
    }

    /**
     * @return 요청 주기에 해당하는 캐시된 광고가 있으면 true
     */
    public boolean hasAd() {
        // The cache is looked up by request interval, so changing the interval changes which entry
        // is checked.
        return AdCache.get(getRequestInterval()) != null;
    }

    /**
     * 광고 로드 (실제 광고 로드의 시작 포인트)
     */
    private void renderAd(final AdInfo ad) {

        AdCommon.debug(TAG, "광고 View 영역 갱신 (타입 : HTML)");

        // Each new ad loads into the hidden slot at previousIndex. It only becomes visible when
        // swapWebViews() flips the indices, so the ad on screen stays until the new one is ready.
        final AdWebView webView = createWebView(previousIndex); // 두 개의 WebView 를 겹쳐 두고 번갈아 교체한다
        if (webView == null) return;

        // 초기화 시킨다.
        webView.setOnGestureSingleTapUpListener(null);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch. Touches are ignored while the state is
                // REFRESH and pass through once the ad is shown (DEFAULT) or opened (OPENED).
                return !((viewState.equals(ViewState.DEFAULT) == true) || (viewState.equals(ViewState.OPENED) == true));
            }
        });

        webView.setOnOpenListener(new AdWebView.OnOpenListener() {
            @Override
            public void onOpen() {
                handleOpen(ad);
            }
        });

        // 클릭영역 세팅 (onSingleTapUp() 이 호출되었을 때 광고 오픈)
        webView.setOnGestureSingleTapUpListener(new AdWebView.OnGestureSingleTapUpListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                boolean ableToClick = (webView instanceof AdWebView) && (webView.isClickable() == true)
                        && (event.getX() >= 0) && (event.getY() >= 0);
                boolean isValidAd = ad != null;

                if (isValidAd && ableToClick) {
                    // 클릭 좌표(dp)를 oxy 파라미터로 추가
                    String oxyParam = "&oxy=" + DisplayUtils.pxToDp(event.getX(), getContext()) + "x" + DisplayUtils.pxToDp(event.getY(), getContext());
                    // The oxy parameter is only appended when the click URL already has a query
                    // string, because it starts with "&". A URL without "?" is left unchanged.
                    if (ad.getClickUrl() != null && ad.getClickUrl().indexOf("?") > -1) {
                        String turlAdd = ad.getClickUrl();
                        // Any earlier oxy suffix is dropped before the new one is added, so
                        // repeated taps do not stack. For example "...?a=1&oxy=10x20" followed by
                        // a tap at 15x30 dp becomes "...?a=1&oxy=15x30".
                        turlAdd = turlAdd.indexOf("oxy") > -1 ? turlAdd.split("&oxy")[0] : turlAdd;
                        ad.setClickUrl(turlAdd + oxyParam);
                    }
                    if (webView.getOnOpenListener() != null) {
                        webView.getOnOpenListener().onOpen();
                    }
                }
                return true;
            }
        });

        webView.loadAdHtml(ad.getHtml()); // 광고 HTML 로드

        // 광고가 눈에 보여지는 영역 및 크기를 확인한다 (광고 사이즈의 50% 이상 보이면 통과)
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                AdCommon.debug(TAG, "Ad Viewable info; width: " + DisplayUtils.pxToDp(right - left, webView.getContext()) + ", height: " + DisplayUtils.pxToDp(bottom - top, webView.getContext()) + ", isShown: " + webView.isShown());
                // Expects the ad size in the form "WxH". For "320x50", the view must be at least
                // 160 x 25 dp on screen (integer halves), the slot must be at least 320 x 50 dp,
                // and the view must be shown.
                boolean viewable = ((DisplayUtils.pxToDp(right - left, webView.getContext()) >= Integer.parseInt(ad.getSize().split("x")[0]) / 2)
                        && (slotWidth >= Integer.parseInt(ad.getSize().split("x")[0]))
                        && (DisplayUtils.pxToDp(bottom - top, webView.getContext()) >= Integer.parseInt(ad.getSize().split("x")[1]) / 2)
                        && (slotHeight >= Integer.parseInt(ad.getSize().split("x")[1]))
                        && (webView.isShown() == true));
                if (viewable) {
                    AdCommon.debug(TAG, "Ad Slot Size info: " + ad.getSize() + ", width:" + slotWidth + ", height:" + slotHeight);
                    requestAsyncUrl(ad.getViewableUrl());
                    // Clearing the URL makes requestAsyncUrl() skip it on later layout changes, so
                    // the viewable tracking request is sent at most once per ad.
                    ad.setViewableUrl("");
                }
            }
        });
    }

    /**
     * 광고 클릭 시작.
     * 광고 클릭시 Refresher 의 자동 갱신 중지
     */
    private void handleOpen(AdInfo ad) {
        // Clicks only count from DEFAULT. notifyAdClicked() moves the state to OPENED, so further
        // taps do nothing until notifyAdClosed() or a new load resets it.
        if (viewState.equals(ViewState.DEFAULT)) {
            if (refresher != null) {
                refresher.setAutoRefreshEnabled(false);
            }
            notifyAdClicked(ad);
        }
    }

    /**
     * 트래킹 URL 을 비동기로 요청한다.
     */
    private void requestAsyncUrl(String uri) {
        if (uri != null && uri.length() > 0) {
            AdCommon.debug(TAG, "Request ASync URL : " + uri);
            AsyncRequest request = new AsyncRequest(getContext());
            request.url(uri).execute();
        }
    }

    /*
     * 광고 표시
     * (1) container 가 보여지지 않고 있다면 container 를 보이게 한다
     * (2) 첫 로드가 아니면 animationController 에 Animation 타입을 적용한다.
     * (3) 첫 로드가 아니고 Animation 타입이 NONE 이 아니면 뷰가 보일 때 Hide Animation 을 수행한다.
     *     그 외에는 바로 WebView 를 전환한다.
     */
    private boolean showAd() {

        // 광고가 준비되지 않았을때 (영역이 생성되지 않았을 때)
        if (container == null || webViews == null || viewState != ViewState.REFRESH) {
            adFailed(AdError.AD_DOWNLOAD_ERROR_FAILTODRAW, AdError.AD_DOWNLOAD_ERROR_FAILTODRAW.toString());
            return false;
        }

        // (1)
        if (container != null && container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }

        // (2)
        if (firstLoad.get() == false && animationController != null) {
            animationController.apply(animationType);
        }

        // (3)
        if (firstLoad.get() == false && animationType != AnimationType.NONE && viewVisible == true) {
            // Hide only runs while the view is visible.
            startAnimation(animationHide);
        } else {
            // Used on first load, when animations are off or while the view is not visible.
            // Posting delays the swap until after the ready callback returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    swapWebViews();
                }
            });
        }
        return true;
    }

    /**
     * webviews 의 광고를 뒤에있는 광고로 변경한다
     */
    private boolean swapWebViews() {
        if (webViews == null) return false;

        try {
            // The outgoing view is destroyed and its slot set to null. Since that slot becomes
            // previousIndex below, the next renderAd() gets a new AdWebView there rather than
            // reusing this one.
            if (getActiveView() != null) {
                webViews[currentIndex].reset();
                webViews[currentIndex].setVisibility(View.INVISIBLE);
                destroyWebView(currentIndex);
            }
            // Both indices advance together modulo 2, so they always differ and just trade places.
            // Before the first swap current is 1 and previous is 0; after it current is 0 and
            // previous is 1.
            previousIndex = (previousIndex +  1) % 2;
            currentIndex = (currentIndex + 1) % 2;

            if (webViews[currentIndex] != null) {
                webViews[currentIndex].setVisibility(View.VISIBLE);
                container.addView(webViews[currentIndex], new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
            if (firstLoad.get()) {
                firstLoad.set(false);
            }
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            adFailed(AdError.AD_DOWNLOAD_ERROR_SDKEXCEPTION, e.toString());
            return false;
        }
        return true;
    }

    @Override
    public void onGlobalLayout() {

        int desiredWidth = toPixels(slotWidth);
        int desiredHeight = toPixels(slotHeight);
        int currentWidth = this.getMeasuredWidth();
        int currentHeight = this.getMeasuredHeight();

        // Layouts before measuring report 0 and are ignored. A measured size at or above the slot
        // size passes, and the check runs again on the next layout.
        if (currentWidth <= 0 || currentHeight <= 0)
            return;
        if (currentWidth >= desiredWidth && currentHeight >= desiredHeight)
            return;

        // A view smaller than the slot stops ad requests for good. The refresher is destroyed and
        // the listener removed, so only a new initialize() brings them back. With a 320 x 50 slot
        // at density 2, the view needs at least 640 x 100 px.
        if (refresher != null) {
            refresher.destroy();
            refresher = null;
        }

        this.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        String message = "AdFit view should be displayed at least "
                + slotWidth + " DIP x " + slotHeight
                + "DIP resolution. Stop Ad Request.";

        adFailed(AdError.AD_DOWNLOAD_ERROR_FAILTODRAW, message);
    }

    /**
     * 현재 보여지는 광고 WebView
     */
    protected AdWebView getActiveView() {
        return (webViews != null) ? webViews[currentIndex] : null;
    }

    private int toPixels(int dp) {
        Resources r = getContext().getResources();
        // The cast truncates. For example, 50 dp at density 2.625 is 131.25 and becomes 131 px.
        int px = (int) (dp * r.getDisplayMetrics().density);
        return px;
    }

    /** 광고 로드전 Delegate에서 광고 url 전달 */
    public void setOnAdWillLoadListener(OnAdWillLoadListener listener) {
        this.adWillLoadListener = listener;
    }

    /** 광고 download 및 파싱 완료, show()가 수행될 준비가 되었다면 전달 */
    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        this.adLoadedListener = listener;
    }

    /** 광고 로딩 실패시 Delegate (오류원인, 오류문구 전달받음) */
    public void setOnAdFailedListener(OnAdFailedListener listener) {
        this.adFailedListener = listener;
    }

    /** 전면 화면이 닫혀질 때 광고 슬롯 Delegate */
    public void setOnAdClosedListener(OnAdClosedListener listener) {
        this.adClosedListener = listener;
    }

    /** 광고 Click 시 Delegate */
    public void setOnAdClickedListener(OnAdClickedListener listener) {
        this.adClickedListener = listener;
    }
    public RenderPriority getWebViewRenderPriority() {
        return webViewRenderPriority;
    }

    /**
     * WebView 의 render priority 를 설정한다 (null 이면 NORMAL).
     */
    public void setWebViewRenderPriority(RenderPriority webViewRenderPriority) {
        // Null means NORMAL. The value goes to every web view that exists at the time of the call.
        this.webViewRenderPriority = RenderPriority.NORMAL;
        if (webViewRenderPriority != null) {
            this.webViewRenderPriority = webViewRenderPriority;
        }

        if (webViews == null) return;

        if (webViews[previousIndex] != null) {
            webViews[previousIndex].getSettings().setRenderPriority(this.webViewRenderPriority);
        }
        if (webViews[currentIndex] != null) {
            webViews[currentIndex].getSettings().setRenderPriority(this.webViewRenderPriority);
        }
    }

    /**
     * refresher 광고 새로고침 중지 (onPause 시 등등 개발자가 직접 호출)
     */
    public void pause() {
        if (refresher != null) {
            AdCommon.info("Pause ad refresh");
            refresher.setAutoRefreshEnabled(false);
        }
    }

    /**
     * refresher 광고 새로고침 시작 (onResume 시 등등 개발자가 직접 호출)
     */
    public void resume() {
        if (refresher != null) {
            AdCommon.info("Resume ad refresh");
            refresher.setAutoRefreshEnabled(true);
        }
    }

    /**
     * refresher 광고 즉각 새로고침 시작 (테스트 모드에서만)
     */
    public void refresh() {
        // Only works in test mode. It runs on a new thread so the request does not block the
        // caller.
        if (AdCommon.isTestMode() && refresher != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AdCommon.info("Resume ad refresh forcefully");
                    refresher.requestForceRefresh();
                }
            }).start();
        }
    }

    /** 광고 캐싱 설정 (AdCommon 호출)
     * @param enabled : 캐싱 사용 true */
    public void setAdCache(boolean enabled) {
        AdCommon.setUseAdCache(enabled);
    }

    /** refresher 쓰레드 우선순위 가져옴 (Thread.MIN_PRIORITY-Thread.MAX_PRIORITY) */
    public int getThreadPriority() {
        // Returns 0 when there is no refresher, which is below Thread.MIN_PRIORITY.
        return refresher != null ? refresher.getThreadPriority() : 0;
    }

    /** refresher 쓰레드 우선순위 설정 (Thread.MIN_PRIORITY-Thread.MAX_PRIORITY) */
    public void setThreadPriority(int threadPriority) {

        // Accepts values from Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1..10). Values outside
        // that range only log a warning.
        if (threadPriority < Thread.MIN_PRIORITY || threadPriority > Thread.MAX_PRIORITY)
            AdCommon.warn("Thread Priority is out of range : between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY");
        else if (refresher != null)
            refresher.setThreadPriority(threadPriority);
    }

    /** 광고 로드 전 광고 확인(invoke) 가능한 광고 주소 API Listener */
    public interface OnAdWillLoadListener {
        void OnAdWillLoad(String uri);
    }

    /** 광고 로딩 성공시 API Listener */
    public interface OnAdLoadedListener {
        void OnAdLoaded();
    }

    /** 광고 로딩 실패시 API Listener (오류원인, 오류문구 전달받음) */
    public interface OnAdFailedListener {
        void OnAdFailed(AdError errorCode, String msg);
    }

    /** 광고 클릭 후 열린 화면이 닫혔을 때 API Listener */
    public interface OnAdClosedListener {
        void OnAdClosed();
    }

    /** 광고 클릭 시 API Listener */
    public interface OnAdClickedListener {
        void OnAdClicked();
    }

    /**
     * 광고 view 상태
     */
    public enum ViewState {
        /**
         * 새로고침 상태
         */
        REFRESH,

        /**
         * 광고 표출 상태
         */
        DEFAULT,

        /**
         * 광고 클릭 후 랜딩 페이지 상태
         */
        OPENED;

        public boolean isRefresh() {
            return this.equals(REFRESH);
        }

        public boolean isOpened() {
            return this.equals(OPENED);
        }
    }

    /**
     * 광고 애니메이션 타입
     */
    public enum AnimationType {
        /**
         * 사용 안함
         */
        NONE,

        /**
         * 좌우 Flip
         */
        FLIP_HORIZONTAL,

        /**
         * 상하 Flip
         */
        FLIP_VERTICAL,

        /**
         * Slide
         */
        SLIDE,

        /**
         * Fade
         */
        FADE;
    }
}
