/*
 * Rotates a banner AdView through an ordered list of ad unit ids, keeping a persisted index
 * (CurrentRatingN) of the unit to try first. callRequest throttles calls, queues the two units
 * after that index and loads the first unit. Each failure then pops the next queued unit through
 * callRequestNew, started no sooner than CALL_TIMEOUT ms after the previous load began. Load
 * results move the index: outside a search it shifts by one to three steps, while a stored
 * [dihMin:dihMax] range narrows it by halving. SessionStart is set before every load and cleared
 * by the first result, so each load is counted once.
 */
package com.galsatix.freecell.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnPaidEventListener;
import com.galsatix.freecell.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Вариант работы с несколькими объявлениями
 */

public abstract class AdsNHelper extends AdsHelperBase {
    /**
     * Minimum gap in ms between starting one load and starting the next queued one; a failure that
     * arrives sooner waits out the rest.
     */
    public static int CALL_TIMEOUT = 2500;
    public static final boolean TRACE_ADS = true;

    /**
     * Static, so the 2000 ms throttle in callRequest applies across all instances; it is updated
     * even by calls that get rejected.
     */
    static long lastCall = 0;

    abstract List<String> getCurrentList();

    abstract String getPrefCurrentRating();

    abstract int getStartCurrentRating();

    private long startCall = 0;
    private boolean SessionStart = true;
    private Timer callAdsRequest = null;
    /**
     * Index into getCurrentList() of the unit tried first; persisted under getPrefCurrentRating()
     * and clamped in initCallBanners so that two fallbacks follow it.
     */
    private int CurrentRatingN = 5;
    /**
     * Failed loads since the queue was built; onAdsLoaded reads 0 as success on the first unit and
     * 2 as success after two failures.
     */
    private int CurrentRatingNLocal = 0;

    private boolean supportYandex = false;
    private boolean supportFacebook = false;

    private final String prefDihMin = "prefDihMin";
    /**
     * dihMin and dihMax bound a halving search over the list; it is active only while dihMin >= 0
     * and dihMax > 0, and -1 in both marks it off.
     */
    private int dihMin = -1;
    private final String prefDihMax = "prefDihMax";
    private int dihMax = -1;

    @Override
    public void onStartInputView(Context context) {
        // Per-session reset; cancelling the pending retry keeps a timer from the previous session
        // from firing into this one.
        CurrentRatingNLocal = 0;
        SessionStart = true;
        stopTimer();
        super.onStartInputView(context);

        getCurrentList();
        // Locale check only, e.g. a default locale of ru_RU gives true.
        supportYandex = Locale.getDefault().toString().toLowerCase().startsWith("ru");
        supportFacebook = false;
        Log.w("main", "supportYandex=" + supportYandex + ", supportFacebook=" + supportFacebook);
    }

    @Override
    public void onFinishInputView(Context context) {
        super.onFinishInputView(context);
        // Cleared so that load results arriving after this point are ignored by onAdFailedToLoad
        // and onAdsLoaded.
        SessionStart = false;
        stopTimer();
    }

    /**
     * Cancels the pending delayed retry, if any; called before scheduling a new one and whenever
     * the session starts or ends.
     */
    private void stopTimer() {
        try {
            if (callAdsRequest != null) {
                callAdsRequest.cancel();
                callAdsRequest = null;
            }
        }catch (Exception ex){
            Log.i("main", "stopTimer failed", ex);
        }
    }
    
    enum NextBanner {
        AdMob,
    }

    private NextBanner curBanner = NextBanner.AdMob;

    /**
     * Pairs a network type with an ad unit id; callBanners entries are consumed front first by
     * callRequestNew.
     */
    class NextBannerInfo {
        public NextBannerInfo(NextBanner type, String id) {
            this.type = type;
            this.id = id;
        }

        NextBanner type;
        String id;

        @Override
        public String toString() {
            return "NextBannerInfo{" +
                    "type=" + type +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    /**
     * Fallback units tried in order after the current one fails; rebuilt by initCallBanners,
     * shortened by one entry per callRequestNew.
     */
    private List<NextBannerInfo> callBanners = new ArrayList<>();
    private String adsId;

    private NextBannerInfo getAdMobInfo(List<String> keys, int index){
        return new NextBannerInfo(NextBanner.AdMob, keys.get(index));
    }

    /**
     * Reloads rating and search range from preferences and rebuilds the queue. Needs at least
     * three ids so that rating+2 is a valid index.
     */
    private void initCallBanners(){
        List<String> keys = getCurrentList();
        int size = keys.size();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(adsHolder.getContext());
        CurrentRatingN = settings.getInt(getPrefCurrentRating(), getStartCurrentRating());
        dihMin = settings.getInt(prefDihMin, -1);
        dihMax = settings.getInt(prefDihMax, -1);
        Log.i("main", "CurrentRatingN=" + CurrentRatingN + ", dih=[" + dihMin + ":" + dihMax + "]");

        // A negative stored rating starts a search over the whole list: for 20 ids the rating
        // becomes 10 and the range [0:20].
        if(CurrentRatingN < 0){
            CurrentRatingN = size / 2;
            Log.i("main", "set dih to now, CurrentRatingN="+CurrentRatingN);
            dihMin = 0;
            dihMax = size;
            updateDih(adsHolder.getContext());
        }
        // Keeps the fallbacks at rating+1 and rating+2 inside the list; 20 ids allow at most 17.
        CurrentRatingN = Math.max(0, CurrentRatingN);
        CurrentRatingN = Math.min(size - 3, CurrentRatingN);
        // The search is dropped when its range spans four or fewer positions or the list has fewer
        // than ten ids; with the search already off the span is 0, so -1/-1 is just written again.
        if(dihMin >= 0 && dihMax > 0 && CurrentRatingN > size - 3 ||
                dihMax - dihMin <= 4 ||
                size < 10){
            Log.i("main", "set dihNow to false");
            dihMin = dihMax = -1;
            updateDih(adsHolder.getContext());
        }

        if(dihMin >= 0 && dihMax > 0) {
            supportYandex = false;
            supportFacebook = false;
        }
        CurrentRatingNLocal = 0;
        curBanner = NextBanner.AdMob;
        callBanners.clear();

        // E.g. rating 10 loads keys[10] first, then keys[11] and keys[12] on failure.
        callBanners.add(getAdMobInfo(keys, CurrentRatingN + 1));
        callBanners.add(getAdMobInfo(keys, CurrentRatingN + 2));
        adsId = keys.get(CurrentRatingN);

        Log.e("main", "" + adsId);
        for (NextBannerInfo b : callBanners)
            Log.e("main", "" + b);
        curBanner = NextBanner.AdMob;
        adsId = keys.get(CurrentRatingN);
    }

    @Override
    public void callRequest(AdsHolderInterface adsHolder, AdRequest adRequest) {
        // A call less than 2000 ms after the previous one is dropped. The gap is measured from the
        // previous call even if that call was dropped, so calls every 1500 ms never pass after the
        // first.
        if (lastCall == 0) {
            lastCall = System.currentTimeMillis();
        } else {
            long newTime = System.currentTimeMillis();
            long del = newTime - lastCall;
            lastCall = newTime;
            if(del<2000) {
                Log.w("main", "AdsNHelper.callRequest return: del=" + del);
                return;
            }
        }

        super.callRequest(adsHolder, adRequest);

        // Each accepted call rebuilds the queue, discarding fallbacks left from the previous
        // request.
        if(adsHolder == null || adsHolder.getContext() == null)
            return;
        this.adsHolder = adsHolder;
        initCallBanners();

        {
            View aView = getAdsView();
            Log.i("main", "aView=" + aView + ", curBanner=" + curBanner);
            // When even a recreated view is missing, the request is abandoned.
            if (aView == null)
                adsHolder.ReCreateAdView(null);
            if (getAdsView() == null) {
                Log.e("main", "error!");
                return;
            }
            String adsId = getAdUnitId();
            if(adsId == null || adsId.isEmpty()){
                setAdUnitId(this.adsId);
            }else {
                // An AdView's unit id can be set only once, so a view bound to another unit is
                // replaced before the new id is set.
                if (!this.adsId.equals(adsId)) {
                    adsHolder.ReCreateAdView(getAdsView());
                    if (getAdsView() == null) {
                        return;
                    }
                    try {
                        setAdUnitId(this.adsId);
                    }catch (Exception ex){
                        Log.e("main", "setAdUnitId afiled", ex);
                        return;
                    }
                }
            }
            if (TRACE_ADS) Log.i("main", "adRequest1: " + CurrentRatingN + ", " + this.adsId);
            // Opens the result window for this load; startCall is recorded only if loadAd does not
            // throw and feeds the CALL_TIMEOUT spacing.
            SessionStart = true;
            try {
                loadAd(adRequest);
                startCall = System.currentTimeMillis();
            }catch (Exception ex){
                Log.e("main", "loadAd failed", ex);
            }
        }
    }

    /**
     * Persists the search range; without a context the stored range is left as it was.
     */
    private void updateDih(Context context){
        if (context == null)
            return;
        Log.i("main", "dihNow to [" + dihMin + ":" + dihMax + "]");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putInt(prefDihMin, dihMin).putInt(prefDihMax, dihMax).apply();
    }

    /**
     * Returns true only when the fallback queue was already empty, after possibly raising the
     * rating; otherwise it schedules or starts the next queued load and returns false.
     */
    @Override
    public boolean onAdFailedToLoad(AdsHolderInterface adsHolder) {
        super.onAdFailedToLoad(adsHolder);
        Log.i("main", "onAdFailedToLoad, CurrentRatingNLocal=" + CurrentRatingNLocal +", dih=[" + dihMin + ":" + dihMax + "],CurrentRatingN=" + CurrentRatingN);
        // Only the first result per load is handled; SessionStart is set again just before the
        // next loadAd.
        if (!SessionStart) {
            Log.w("main", "onAdFailedToLoad skeep");
            return false;
        }
        SessionStart = false;
        if(adsHolder == null)
            return false;

        // Search step on failure: the current index becomes dihMin and the rating moves halfway to
        // dihMax, e.g. [0:20] at 10 gives [10:20] at 15. A range narrower than 2 ends the search
        // one step above the current index.
        boolean dihNow = dihMin >= 0 && dihMax > 0;
        if (dihNow) {
            if (dihMax - dihMin < 2) {
                dihMin = dihMax = -1;
                if(CurrentRatingN < getCurrentList().size() - 1)
                    CurrentRatingN++;
            } else {
                dihMin = CurrentRatingN;
                CurrentRatingN += (dihMax - CurrentRatingN) / 2;
            }
            CurrentRatingN = Math.max(0, CurrentRatingN);
            CurrentRatingN = Math.min(getCurrentList().size() - 1, CurrentRatingN);
            updateDih(adsHolder.getContext());
            updateRating(adsHolder.getContext());

            // Every queued fallback is replaced with the new rating's id, keeping the queue
            // length, so the remaining attempts use the newly chosen unit.
            List<String> keys = getCurrentList();
            String newId = keys.get(CurrentRatingN);
            int callBannersSize = callBanners.size();
            callBanners.clear();
            for (int i=0; i<callBannersSize; i++)
                callBanners.add(new NextBannerInfo(NextBanner.AdMob, newId));
        }

        // Counts this failure for onAdsLoaded; the type test always passes while AdMob is the only
        // NextBanner.
        if (callBanners.size() > 0) {
            NextBannerInfo c = callBanners.get(0);
            if (c.type == NextBanner.AdMob)
                CurrentRatingNLocal++;
            long del =  System.currentTimeMillis() - startCall;
            // A failure sooner than CALL_TIMEOUT after the load started delays the next load by
            // the remainder: a failure at 1000 ms is retried 1500 ms later.
            if (del <= CALL_TIMEOUT && c.type == curBanner) {
                stopTimer();
                callAdsRequest = new Timer();
                // The Timer thread only hands callRequestNew to the main thread, where requests
                // rebuild the queue; callRequestNew moves the load itself onto the GL thread.
                callAdsRequest.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callRequestNew(adsHolder);
                            }
                        });
                    }
                }, CALL_TIMEOUT - del);
            } else
                callRequestNew(adsHolder);
        } else {
            // Queue exhausted: outside a search the rating rises by one, or by up to three for
            // lists of 12 or more, never past size-3; with 12 ids, 5 ends at 8 and 7 ends at 9.
            if (!dihNow && CurrentRatingN < getCurrentList().size() - 3) {
                CurrentRatingN++;
                int curListSize = getCurrentList().size();
                if (curListSize >= 12 && CurrentRatingN < curListSize - 3) {
                    CurrentRatingN++;
                    if (CurrentRatingN < curListSize - 3)
                        CurrentRatingN++;
                }
                updateRating(adsHolder.getContext());
            }
            return true;
        }
        return false;
    }

    /**
     * Adjusts the rating after a successful load, once per load as gated by SessionStart.
     */
    @Override
    public void onAdsLoaded(Context context) {
        super.onAdsLoaded(context);
        if (!SessionStart) {
            return;
        }
        SessionStart = false;
        Log.i("main", "onAdsLoaded, dih=[" + dihMin + ":" + dihMax + "],CurrentRatingNLocal=" + CurrentRatingNLocal + ",CurrentRatingN=" + CurrentRatingN);
        int size = getCurrentList().size();
        if (curBanner == NextBanner.AdMob) {
            boolean dihNow = dihMin >= 0 && dihMax > 0;
            if (dihNow) {
                // Search step on success: the current index becomes dihMax and the rating moves to
                // the midpoint, e.g. [10:20] at 15 gives [10:15] at 12. A range narrower than 2
                // ends the search and keeps the rating.
                if (dihMax - dihMin < 2) {
                    dihMin = dihMax = -1;
                    updateDih(context);
                } else {
                    dihMax = CurrentRatingN;
                    CurrentRatingN = dihMin + (dihMax - dihMin) / 2;
                    CurrentRatingN = Math.max(0, CurrentRatingN);
                    CurrentRatingN = Math.min(getCurrentList().size() - 1, CurrentRatingN);
                    updateDih(context);
                    updateRating(context);
                }
            } else {
                // Success on the first unit lowers the rating by one, or two for lists of 12 or
                // more, not below 0; success after two failures raises it by one on such lists, up
                // to size-3.
                if (CurrentRatingNLocal == 0 && CurrentRatingN > 0){
                    CurrentRatingN--;
                    if (size >= 12 && CurrentRatingN > 0)
                        CurrentRatingN--;
                    updateRating(context);
                }else if (CurrentRatingNLocal == 2 && size >= 12 && CurrentRatingN < size - 3) {
                    CurrentRatingN++;
                    updateRating(context);
                }
            }
        }
    }

    /**
     * Persists CurrentRatingN so initCallBanners starts from it next time; without a context only
     * the log line runs.
     */
    private void updateRating(Context context) {
        Log.i("main", "Update new rating: " + CurrentRatingN);
        if (context == null)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putInt(getPrefCurrentRating(), CurrentRatingN).apply();
    }

    /**
     * The queue head is removed on the calling thread before the request is built, so a null
     * request from MainActivity.createAdRequest still uses up that entry.
     */
    private void callRequestNew(AdsHolderInterface adsHolder){
        stopTimer();
        if(adsHolder == null || !adsHolder.isActive()){
            Log.i("main", "skeep loadAds");
            return;
        }
        this.adsHolder = adsHolder;
        if(callBanners.size() == 0)
            return;
        NextBannerInfo c = callBanners.get(0);
        curBanner = c.type;
        this.adsId = c.id;
        callBanners.remove(0);
        Log.i("main", "callRequestNew curBanner=" + c);
        final AdRequest adRequest = MainActivity.createAdRequest();
        if(adRequest == null)
            return;

        // Activity is checked again on the GL thread, since it may have changed after posting.
        adsHolder.runOnGLThread(new Runnable(){
            @Override
            public void run() {
                if(adsHolder== null || !adsHolder.isActive()) {
                    Log.i("main", "skeep loadAds2");
                    return;
                }
                if (getAdsView() == null) {
                    adsHolder.ReCreateAdView(null);
                    if (getAdsView() == null) {
                        return;
                    }
                }
                String curId = getAdUnitId();
                if(curId == null || curId.isEmpty()){
                    Log.i("main", "setAdsEmpty, view=" + getAdsView());
                    setAdUnitId(adsId);
                }else if (!adsId.equals(curId)) {
                    Log.i("main", "ReCreateAdView1, adsId=" + adsId + ", curId=" + curId);
                    adsHolder.ReCreateAdView(getAdsView());

                    // A recreated view should carry no id; if it does, one more recreation is
                    // tried, and if the id is still set the load is skipped rather than setting a
                    // second id.
                    curId = getAdUnitId();
                    Log.i("main", "ReCreateAdView2, adsId=" + adsId + ", curId=" + curId);
                    if (curId != null && !curId.isEmpty()){
                        adsHolder.ReCreateAdView(getAdsView());
                        curId = getAdUnitId();
                    }

                    if (curId != null && !curId.isEmpty()){
                        Log.i("main", "return1");
                        return;
                    }

                    try {
                        setAdUnitId(adsId);
                    }catch (Exception ex){
                        Log.e("main", "setAdUnitId afiled", ex);
                        return;
                    }
                }
                Log.i("main", "callRequestNew.adRequest: " + CurrentRatingN + ", local: " + CurrentRatingNLocal + ", " + adsId);
                // Reopens the result window for this load, as in callRequest.
                SessionStart = true;
                try {
                    loadAd(adRequest);
                    startCall = System.currentTimeMillis();
                }catch (Exception ex){
                    Log.e("main", "loadAd failed", ex);
                }
            }
        });
    }

    private AdView mAdView;

    OnPaidEventListener paidEventListenerBanner = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            MainActivity.logPaidEvent(adValue, "banner");
        }
    };

    /**
     * Builds a fresh AdView sized by the main activity's adaptive size. When no unit has been
     * chosen yet the queue is built first so adsId is ready; the unit id itself is set later by
     * callRequest or callRequestNew.
     */
    @Override
    public View createAdsView(AdsHolderInterface adsHolder) {
        this.adsHolder = adsHolder;
        Log.i("main", "createAdsView: " + curBanner);
        if(adsHolder == null || adsHolder.getContext() == null)
            return null;

        boolean needInit = adsId == null || adsId.isEmpty();
        if (needInit){
            initCallBanners();
        }

        this.adsHolder = adsHolder;
        mAdView = new AdView(adsHolder.getContext());
        mAdView.setVisibility(View.VISIBLE);
        mAdView.setAdSize(MainActivity.getActivity().getAdaptiveAdSize());

        mAdView.setAdListener(adListener);
        mAdView.setOnPaidEventListener(paidEventListenerBanner);
        return mAdView;
    }

    /**
     * After this getAdsView returns null until createAdsView runs again.
     */
    @Override
    public void freeView() {
        if (mAdView != null) {
            Log.i("main", "free mAdView");
            mAdView.destroy();
        }
        mAdView = null;
    }

    /**
     * Yields a brand-new view with an empty unit id, which callers rely on before setAdUnitId.
     */
    @Override
    public View ReCreateAdView(AdsHolderInterface adsHolder) {
        Log.i("main", "ReCreateAdView");
        freeView();
        return createAdsView(adsHolder);
    }

    @Override
    public View getAdsView() {
        return mAdView;
    }

    /**
     * Returns an empty string rather than null without a view, so callers treat a missing view
     * like an unset id.
     */
    final private String getAdUnitId(){
        if (mAdView != null) {
            return mAdView.getAdUnitId();
        }else {
            return "";
        }
    }

    /**
     * Both helpers assume mAdView is non-null; callers check getAdsView() first.
     */
    final private void setAdUnitId(String id){
        mAdView.setAdUnitId(id);
    }

    final private void loadAd(AdRequest adRequest){
        mAdView.loadAd(adRequest);
    }
}
