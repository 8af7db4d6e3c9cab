package com.TortaVia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Runs a caller action around an interstitial ad. getState() decides when: before show, after
 * show, on dismiss, or on dismiss or failure.
 */
public abstract class InterstitialHelperBase {
  /**
   * When the user performs an action and an interstitial ad is shown, the pending action will be
   * executed after the ad is dismissed.
   */
  private Runnable pendingAction;

  boolean isEnabled = true;

  /**
   * Static, so shared by every helper instance.
   */
  static boolean isReady;
  static boolean waitingForState;// waiting for the broadcast that notifies the player state
  static AudioItem savedItem;// the audio item that was at the state of the broadcast

  protected abstract boolean isLoaded();
  protected abstract boolean showAd(Activity activity);
  protected abstract void load();
  protected abstract int getState();

  protected void onHidden() {/* This method is optional */}

  protected final void onDismissed() {
    if (getState() == InterstitialState.RUN_ON_DISMISS || getState() == InterstitialState.RUN_ON_DISMISS_OR_FAIL) {
      runPendingAction();
    }
    AdHelper.onInterstitialFinished();
  }

  protected final void onFailed() {
    
    // On failure only RUN_ON_DISMISS_OR_FAIL runs the action; otherwise it stays pending until the
    // next show() replaces it.
    if (getState() == InterstitialState.RUN_ON_DISMISS_OR_FAIL) {
      runPendingAction();
    }
    AdHelper.onInterstitialFinished();
  }

  /**
   * @param activity activity
   */
  protected abstract boolean checkReady(Activity activity);

  static Context appContext;

  static void registerReceiver(Context c) {
    // Registers at most once; calls made while already registered do nothing.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.TortaVia.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      c.registerReceiver(audioReceiver, filter);
    }
  }

  static void unregisterReceiver(Context c) {
    if (audioReceiver != null) {
      // Throws IllegalArgumentException if not registered with this context; the field is cleared
      // either way.
      try {
        c.unregisterReceiver(audioReceiver);
      } catch (IllegalArgumentException ex) {
        ex.printStackTrace();
      }
      audioReceiver = null;
    }
  }

  /**
   * Listener for player state change.
   */
  private static AudioServiceReceiver audioReceiver = null;
  public static class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent == null) return;
      if ("com.TortaVia.broadcast.STATE_CHANGED".equals(intent.getAction())) {
        final String stateName = intent.getStringExtra("com.TortaVia.extra.STATE");
        final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state) {
          case Paused:
            // Only the first Paused broadcast after waitingForState is set stores the item; later
            // ones leave savedItem alone.
            if (waitingForState) {
              savedItem = intent.getParcelableExtra("com.TortaVia.extra.CURRENT_ITEM");
              waitingForState = false;
            }
            break;
          default:
            break;
        }
      }
    }
  }

  private void runPendingAction() {
    if (pendingAction != null) {
      // Cleared after running so a later dismiss or fail callback cannot run it again.
      pendingAction.run();
      pendingAction = null;
    }
  }

  /**
   * Show the interstitial ad.
   *
   * @param activity the current activity
   * @param onComplete The Runnable will be executed, depending on {@link #getState()}, before or right
   *                   after the ad is shown, or when it is dismissed or failed. It is also executed
   *                   if the ad could not be shown.
   * @return whether the ad was shown
   */
  public final boolean show(Activity activity, final Runnable onComplete) {
    pendingAction = onComplete;
    // Runs before the ad is tried, so the check after showAd finds nothing pending.
    if (getState() == InterstitialState.RUN_BEFORE_SHOW) {
      runPendingAction();
      AdHelper.onInterstitialFinished();
    }
    boolean shown = showAd(activity);
    // A failed showAd still runs the action, whatever the state.
    if (!shown || getState() == InterstitialState.RUN_AFTER_SHOW) {
      runPendingAction();
      AdHelper.onInterstitialFinished();
    }
    return shown;
  }
}
