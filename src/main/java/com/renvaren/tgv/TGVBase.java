/*
 * Runs an Android Activity that hosts the engine's drawing surface and forwards every kind of user
 * input to the TGVApp singleton. onCreate builds everything: a one-time EGL probe, cached in a
 * static field, picks an OpenGL or software display view. That view and an optional video surface
 * go into a FrameLayout, which also acts as the soft-keyboard input connection. Key, touch, IME
 * and layout callbacks are turned into keyPress, pointer, imeText and keyboardVisible calls on the
 * app. The touchPoints table is shared by onTouch and onPause, and the IME composition string is
 * shared by the input-connection methods. onCreate must run before addView, input handling or
 * doCleanUp, because it creates the objects they use.
 */
package com.renvaren.tgv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.renvaren.tgv.lib.TGVCommand;
import com.renvaren.tgv.lib.TGVCore;
import com.renvaren.tgv.lib.TGVDisplay;
import com.renvaren.tgv.lib.TGVDisplayInterface;
import com.renvaren.tgv.lib.TGVDisplayListener;
import com.renvaren.tgv.lib.TGVFileSys;
import com.renvaren.tgv.lib.TGVGlDisplay;
import com.renvaren.tgv.lib.TGVGlRenderer;
import com.renvaren.tgv.lib.TGVKey;
import com.renvaren.tgv.lib.TGVLog;
import com.renvaren.tgv.lib.TGVNetwork;
import com.renvaren.tgv.lib.TGVPointer;
import com.renvaren.tgv.lib.TGVSystem;
import com.renvaren.tgv.lib.TGVTcp;
import com.renvaren.tgv.lib.TGVVideo;
import com.renvaren.tgv.lib.app.TGVApp;
import com.renvaren.tgv.lib.control.TGVControl;
import com.renvaren.tgv.lib.control.TGVControlAdapter;
import com.renvaren.tgv.lib.control.TGVControlListener;
import com.renvaren.tgv.lib.control.TGVControlZoomEvent;
import com.renvaren.tgv.lib.locale.TGVLocale;
import com.renvaren.tgv.lib.locale.TGVLocaleLocales;

import java.lang.reflect.Method;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * tGV base class - provides basic functionality for tGV applications.
 */
public abstract class TGVBase extends Activity implements View.OnTouchListener, DRMChecker.DRMCallback,
      TGVDisplayListener {

   /**
    * Size of the touchPoints table, so at most 10 simultaneous pointers can be tracked; a finger
    * going down while all slots are taken is not reported as pointerDown.
    */
   private static final int MAX_TOUCHES = 10;
   private static final String debugTag = "DocCore";
   /**
    * Static, so the GPU probe result survives across instances of every subclass in the process;
    * UNDETECTED only until gpuRenderingCapable runs its first probe.
    */
   private static GpuCapability gpuCapable = GpuCapability.UNDETECTED;
   // flag if clipboard text should be loaded
   public boolean getNewClipboardText = true;
   // clipboard text
   public String lastUniqueClipboardText = null;
   /**
    * ViewGroup that contains the layout of this Activity
    */
   protected ViewWithBIC viewGroup;
   /**
    * Holds either a TGVGlDisplay or a TGVDisplay, chosen in onCreate; onGlobalLayout and
    * notifyDialogVisible call through this interface without knowing which.
    */
   protected TGVDisplayInterface tgvDisplay;
   /**
    * Stays null unless TGVVideo.isVideoEnabled() was true when onCreate ran.
    */
   protected TGVVideo tgvVideo;

   /**
    * Returns the unique Application object associated with this activity
    */
   protected TGVApp tgvApp;

   /**
    * Starts at 65536 and is overwritten with the value from each zoom event received by the
    * listener registered in onCreate.
    */
   protected int zoomLevel = 65536;

   /**
    * Represents the underlying engine and defines required system callbacks.
    */
   protected final TGVCore tgvCore;
   /**
    * Singleton obtained in onCreate; doCleanUp removes this activity's zoom listener from it, so
    * it must be set before doCleanUp runs.
    */
   protected TGVControl tgvControl;

   /**
    * Kept in a field so doCleanUp can remove exactly the listener instance that onCreate added.
    */
   private TGVControlListener tgvControlListener;
   private DRMChecker drmChecker;
   private CardStateBroadcastReceiver csbr;
   private TGVFileSys tgvFileSys;
   private TGVNetwork tgvNetwork;
   /**
    * Created in onCreate; onTouch dereferences it, so touch events need onCreate to have
    * completed.
    */
   private TouchScreenReflector tsReflector;
   /**
    * Created in onCreate and used by both onKeyDown and onKeyUp; in its fallback mode it also
    * carries the Ctrl pressed state between those calls.
    */
   private KeyEventReflector keyEventReflector;
   /**
    * Fixed table of pointer slots, filled in onTouch on down and freed on up; onPause reads the
    * same table to cancel pointers that are still down.
    */
   private TGVTouchPoint[] touchPoints;
   
   /**
    * minZoom and maxZoom are only written by the zoom listener and keep 0 until the first zoom
    * event.
    */
   private int minZoom;
   private int maxZoom;

   /**
    * The engine core is created here, before onCreate, so it exists for the whole Activity
    * lifetime; every touch slot starts free with the invalid id.
    */
   public TGVBase() {
      tgvCore = new TGVCore(this);
      this.touchPoints = new TGVTouchPoint[MAX_TOUCHES];
      for (int i = 0; i < MAX_TOUCHES; i++) {
         this.touchPoints[i] = new TGVTouchPoint();
      }
      this.getNewClipboardText = true;
   }

   /**
    * Creates a new instance of this class.
    * 
    * @param lib
    *           passed on to the TGVCore constructor
    */
   public TGVBase(String lib) {
      // Same setup as the no-argument constructor, but the library argument is handed to TGVCore.
      tgvCore = new TGVCore(this, lib);
      this.touchPoints = new TGVTouchPoint[MAX_TOUCHES];
      for (int i = 0; i < MAX_TOUCHES; i++) {
         this.touchPoints[i] = new TGVTouchPoint();
      }
      this.getNewClipboardText = true;
   }
   
   /**
    * Depends on viewGroup, which is only created in onCreate; calling this earlier dereferences
    * null.
    */
   public final void addView(View v) {
      this.viewGroup.addView(v);
   }

   public final void removeView(View v) {
      this.viewGroup.removeView(v);
   }

   // ///////////////////////////////////////////////////
   // ### SETTING SOME APPLICATION PARAMS
   // ///////////////////////////////////////////////////

   /**
    * Sets the fullscreen window flag; also requests no title bar when the argument is true.
    */
   public void setFullscreen(boolean fullscreen) {
      // requestWindowFeature must precede setContentView, so a true argument has to be passed
      // before onCreate reaches setContentView, for example from onPreContentViewSetup. The
      // fullscreen flag itself is set whatever the argument is.
      if (fullscreen) {
         setNoTitle();
      }
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
   }

   /**
    * Requests a window without a title bar.
    */
   public void setNoTitle() {
      // Must be called before the content view is set, because the Android window rejects feature
      // requests after setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
   }

   /**
    * Adds or clears the fullscreen window flag
    */
   public void setFullScreen(boolean fullscreen) {
      // Unlike setFullscreen, this can be called at any time since it only changes window flags,
      // and a false argument clears the flag.
      if (fullscreen) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      } else {
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
   }

   // ///////////////////////////////////////////////////
   // ### EXCHANGING DATA WITH THE "OUTSIDE WORLD"
   // ///////////////////////////////////////////////////

   /**
    * Sets clipboard text
    * 
    * @param text
    */
   public void setClipboardText(String text) {
      ClipboardManager cmgr;
      // Uses the text-package ClipboardManager, which only handles plain text through
      // setText/getText.
      cmgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      cmgr.setText(text);
   }

   /**
    * Gets clipboard text
    */
   @SuppressWarnings("static-method")
   public String getClipboardText() {
      String ret = null;

      // The flag makes this a one-shot read: the first call after construction or onResume returns
      // the clipboard text, and later calls return null until the public flag is set true again.
      // An empty or missing clip also yields null.
      if (getNewClipboardText) {
         final ClipboardManager cmgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
         // Cleared before the read, so even a failed or empty read uses up the one-shot.
         getNewClipboardText = false;

         // use this to get clipboard text:
         if (cmgr != null && cmgr.getText() != null && (cmgr.getText().toString().length() > 0)) {
            ret = cmgr.getText().toString();
         }
      }

      return ret;
   }

   /**
    * Launches another activity with an intent
    * 
    * @param type
    *           intent type
    * @param content
    *           content to process
    */
   public void startActivityWithIntent(final String type, final String content) {
      // The content string is parsed as a URI and paired with the action string given as type;
      // startActivity throws ActivityNotFoundException if nothing handles that pair.
      final Uri uri = Uri.parse(content);
      final Intent intent = new Intent(type, uri);
      startActivity(intent);
   }

   // ///////////////////////////////////////////////////
   // ### INPUT EVENTS HANDLING
   // ///////////////////////////////////////////////////

   protected boolean keyCodeIsRelevantToOurInterests(int keyCode) {
      // Filters out the translated volume-key values so onKeyDown and onKeyUp return false for
      // them and the system handles those keys; subclasses can override to filter more codes.
      if (keyCode == TGVKey.DED_ZOOM_IN.getValue() || keyCode == TGVKey.DED_ZOOM_OUT.getValue()) {
         return false;
      }
      return true;
   }
   
   @Override
   public boolean onKeyDown(int keyCodeIn, KeyEvent keyEvent) {
      // Starts from the Unicode character of the event; for arrows, Del and similar keys this is
      // 0, which selects one of the translation branches below.
      int keyCode = keyEvent.getUnicodeChar();
      // Ctrl state is read before trackCtrlKey records the current key, so in fallback mode the
      // Ctrl key's own down event still sees the earlier state.
      boolean ctrl = keyEventReflector.isCtrlPressed(keyEvent);
      boolean shift = keyEvent.isShiftPressed();
      // Only has an effect when KeyEvent.isCtrlPressed could not be found by reflection.
      keyEventReflector.trackCtrlKey(keyCodeIn, true);

      // Ctrl wins over the character, so Ctrl+C with keyCodeIn KEYCODE_C becomes the COPY command
      // value. Shift+Left has character 0 and becomes SelectionCharBack, while a plain Left arrow
      // has character 0 and no shift and becomes TGVKey.LEFT.
      if (ctrl) {
         keyCode = translateCommand(keyCodeIn, ctrl, shift).getValue();
      } else if (keyCode == 0 && shift) {
         keyCode = translateCommand(keyCodeIn, false, shift).getValue();
      } else if (keyCode == 0) {
         keyCode = translateSpecialKey(keyCodeIn).getValue();
      }

      // Printable characters (32 and above), newline 10 and backspace 8 are sent to the app. For
      // example, typing 'a' gives 97, which passes and calls keyPress(97, 0). Any other value
      // returns false so Android can process the key.
      if (((keyCode >= 32) || (keyCode == 10) || (keyCode == 8)) && keyCodeIsRelevantToOurInterests(keyCode) )
      {
         // The event is consumed once the app has been told.
         tgvApp.keyPress(keyCode, 0);
         return true;
      }
      return false;
   }

   @Override
   public boolean onKeyUp(int keyCodeIn, KeyEvent keyEvent) {
      // Mirrors onKeyDown with the same translation, so each press and its release send the app
      // the same code.
      int keyCode = keyEvent.getUnicodeChar();
      boolean ctrl = keyEventReflector.isCtrlPressed(keyEvent);
      boolean shift = keyEvent.isShiftPressed();
      // Records the release of a Ctrl key for the fallback path, so later keys no longer count as
      // Ctrl combinations.
      keyEventReflector.trackCtrlKey(keyCodeIn, false);

      if (ctrl) {
         keyCode = translateCommand(keyCodeIn, ctrl, shift).getValue();
      } else if (keyCode == 0 && shift) {
         keyCode = translateCommand(keyCodeIn, false, shift).getValue();
      } else if (keyCode == 0) {
         keyCode = translateSpecialKey(keyCodeIn).getValue();
      }

      // Same filter as onKeyDown, so a release is forwarded only when the matching press would
      // have been.
      if (((keyCode >= 32) || (keyCode == 10) || (keyCode == 8)) && keyCodeIsRelevantToOurInterests(keyCode))
      {
         tgvApp.keyRelease(keyCode);
         return true;
      }
      return false;
   }

   @Override
   public boolean onTouch(View v, MotionEvent ev)
   {
      // indexing for multi-touch
      int touchEvIndex = tsReflector.getPointerCount(ev);
      // touchEvIndex above holds the pointer count (1 when reflection is unavailable), not an
      // index; evIndex below is the pointer that this action concerns.
      long time = ev.getEventTime();
      // Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP are recognised for
      // any finger.
      int evType = ev.getAction() & MotionEvent.ACTION_MASK;
      int evIndex = ((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
      // Android pointer ids are offset by TOUCHBASE, so pointer id 0 is reported to the app as
      // TOUCHBASE + 0; the touch slots store these offset ids.
      int pointerId = TGVPointer.TOUCHBASE.getValue() + tsReflector.getPointerId(ev, evIndex);
      // The visible display frame is used as the bounds for the coordinates below; its width and
      // height are compared with view-local x and y.
      Rect r = new Rect();
      this.viewGroup.getWindowVisibleDisplayFrame(r);

      int x,y;

      // With several fingers down, per-index coordinates come through the reflector, while a
      // single touch uses the plain getX/getY.
      if(touchEvIndex > 1)
      {
         x = tsReflector.getX(ev, evIndex);
         y = tsReflector.getY(ev, evIndex);
      }
      else
      {
         x = (int)ev.getX();
         y = (int)ev.getY();
      }

      // Releases are clamped to the visible frame; other events outside it are ignored
      if ( (evType==MotionEvent.ACTION_UP) || (evType==MotionEvent.ACTION_POINTER_UP) )
      {
         // Releases are clamped rather than dropped, so the app always sees the pointerUp. With a
         // 480-pixel-wide frame, x = 500 becomes 479 and x = -3 becomes 0.
         if ( x<0)
         {
            x=0;
         }
         if ( y<0)
         {
            y=0;
         }
         if ( x>=r.width() )
         {
            x=r.width()-1;
         }
         if ( y>=r.height() )
         {
            y=r.height()-1;
         }
      }
      else if ( x<0 || y<0 || x>=r.width() || y>= r.height() )
      {
         // A down or move outside the frame is consumed without any app call. For a multi-finger
         // move only the evIndex pointer is checked here; the other pointers in the loop below are
         // not bounds-checked.
         return true;
      }

      switch (evType)
      {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
         // The loop leaves freeIndex at the first slot whose id was invalid, or at MAX_TOUCHES
         // when all 10 are in use.
         int freeIndex = -1;
         for(freeIndex = 0; freeIndex < MAX_TOUCHES; freeIndex++)
         {
            if(touchPoints[freeIndex].id == TGVTouchPoint.INVALID_TOUCH_ID)
            {
               touchPoints[freeIndex].id = pointerId;
               touchPoints[freeIndex].lastX = x;
               touchPoints[freeIndex].lastY = y;
               break;
            }
         }
         // A down with no free slot is dropped, but its later up is still forwarded because the up
         // branch does not require a slot.
         if(freeIndex != MAX_TOUCHES)
            tgvApp.pointerDown(pointerId, time, x, y);
         return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
         // Frees the slot holding this pointer id so onPause will not synthesise a second
         // pointerUp for it; an id that was never stored is ignored here.
         for(int i = 0; i < MAX_TOUCHES; i++)
         {
            if(touchPoints[i].id == pointerId)
            {
               touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
               break;
            }
         }
         // Sent even when no slot matched.
         tgvApp.pointerUp(pointerId, time, x, y);
         return true;
      case MotionEvent.ACTION_MOVE:
         // A move event carries positions for every pointer still down, so with more than one
         // finger each pointer is updated and reported in turn.
         if(touchEvIndex == 1)
         {
            for(int i = 0; i < MAX_TOUCHES; i++)
            {
               if(touchPoints[i].id == pointerId)
               {
                  touchPoints[i].lastX = x;
                  touchPoints[i].lastY = y;
                  break;
               }
            }
            tgvApp.pointerMove(pointerId, time, x, y);
         }
         else
         {
            // pointerId, x and y are reused as loop variables and hold the values of the last
            // pointer after the loop.
            for(int j = 0; j < touchEvIndex; j++)
            {
               pointerId = TGVPointer.TOUCHBASE.getValue() + tsReflector.getPointerId(ev, j);
               x=tsReflector.getX(ev, j);
               y=tsReflector.getY(ev, j);
               for(int i = 0; i < MAX_TOUCHES; i++)
               {
                  if(touchPoints[i].id == pointerId)
                  {
                     touchPoints[i].lastX = x;
                     touchPoints[i].lastY = y;
                     break;
                  }
               }
               tgvApp.pointerMove(pointerId, time, x, y);
            }
         }
         return true;
      }

      return true;
   }

   // ///////////////////////////////////////////////////
   // ### LIFECYCLE METHODS
   // ///////////////////////////////////////////////////
   
   private void doCleanUp() {
      // Each resource is nulled after release, so a second call (from onPause when finishing and
      // again from onDestroy) skips the DRM, card and network clean-up.
      if (drmChecker != null) {
         drmChecker.cleanUp();
         drmChecker = null;
      }

      if (csbr != null) {
         csbr.unregister();
         csbr = null;
      }

      if (tgvNetwork != null) {
         tgvNetwork.unregisterNetworkStateBroadcastReceiver();
         tgvNetwork = null;
      }

      // Runs on every call; tgvControl and tgvControlListener come from onCreate.
      tgvControl.removeControlListener(tgvControlListener);
   }

   @Override
   public void onResume() {
      TGVLog.d(debugTag, "onResume");
      super.onResume();
      // Re-arms the one-shot clipboard read in getClipboardText, so text copied while the activity
      // was in the background can be fetched.
      this.getNewClipboardText = true;
      // activate then exposed is the reverse of onPause's hidden then deactivate.
      tgvApp.activate();
      tgvApp.exposed();
   }

   @Override
   public void onPause() {
      TGVLog.d(debugTag, "onPause:" + isFinishing());

      // A finishing activity only releases its resources; hidden and deactivate are not sent in
      // that case.
      if (isFinishing()) {
         doCleanUp();
      } else {
         // generate a pointer-up to cancel any drags
         for (int i = 0; i < MAX_TOUCHES; i++) {
            // Any finger still down gets a synthetic pointerUp at its last known position, with
            // the wall-clock time instead of an event time, and its slot is freed so the table is
            // empty on resume.
            if(touchPoints[i].id != TGVTouchPoint.INVALID_TOUCH_ID)
            {
               tgvApp.pointerUp(touchPoints[i].id, System.currentTimeMillis(), touchPoints[i].lastX, touchPoints[i].lastY);
               // Invalidate the touch for that pointer ID
               touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
            }
         }
         // Sent after the synthetic releases, so the app processes them while still active.
         tgvApp.hidden();
         tgvApp.deactivate();
      }
      super.onPause();
   }

   @Override
   protected void onStop() {
      TGVLog.d(debugTag, "onStop:" + isFinishing());
      super.onStop();
   }

   /**
    * Logs and returns the larger of the value passed in and three quarters of the memory available above the
    * low-memory threshold, in KB.
    * 
    * @param heapSizeToReturn
    *           the minimum amount (in KB) of heap to return
    * @return a reasonable value for the maximum amount of heap that the app can use
    */
   public int getMaxHeap(int heapSizeToReturn) {
      // Display memory statistics
      final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      // On any failure the passed-in value is returned unchanged.
      if (am == null) {
         TGVLog.d(debugTag, "Error: getMaxHeap could not obtain ACTIVITY_SERVICE");
      } else {
         final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
         if (mi == null) {
            TGVLog.d(debugTag, "Error: getMaxHeap could not instantiate MemoryInfo");
         } else {
            // availMem and threshold are byte counts; their difference times 3/4096 is three
            // quarters of it in KB.
            am.getMemoryInfo(mi);

            // 75% of the memory above the low-memory threshold, in KB
            long freeKb = ((mi.availMem - mi.threshold) * 3 / 4096);
            // Example: availMem 209715200, threshold 67108864, difference 142606336, times 3
            // divided by 4096 gives 104448 KB, which replaces a smaller argument such as 65536.
            // When availMem is below the threshold freeKb is negative, so a non-negative argument
            // is kept.
            if (heapSizeToReturn < freeKb) {
               heapSizeToReturn = (int) freeKb;
            }

            TGVLog.d(debugTag, "Maximum Heap Size: " + heapSizeToReturn + " KB");
         }
      }

      // Never less than the value passed in.
      return heapSizeToReturn;
   }

   // ///////////////////////////////////////////////////
   // ### MISCELLANEOUS
   // ///////////////////////////////////////////////////

   /**
    * Returns whether text editing is supported; subclasses may override it.
    * 
    * @returns True if the Widget is OK with text editing
    */
   @SuppressWarnings("static-method")
   public boolean onCheckIsTextEditor() {
      return true;
   }

   /**
    * Returns the flags passed to InputMethodManager.showSoftInput() when the soft keyboard is shown.
    * 
    * @returns by default InputMethodManager.SHOW_FORCED
    **/
   @SuppressWarnings("static-method")
   public int getInputFlag() {
      return InputMethodManager.SHOW_FORCED;
   }

   /**
    * This gets called and obtains the device language. It then sets the most approriate TGV language.
    */
   public void setLocale() {
      // Checks run top to bottom and the first match wins: exact Locale constants and full
      // language_country strings first, then language-prefix fallbacks, and UK English when
      // nothing matches.
      TGVLocale locale = TGVLocale.getInstance();
      Locale appLocale = Locale.getDefault();

      TGVLog.d(debugTag, "setLocale():" + appLocale.toString());
      if (appLocale.equals(Locale.UK) || appLocale.equals(Locale.ENGLISH)) {
         // Locale.ENGLISH is the bare "en" locale, so en_AU matches none of the tests below and
         // ends in the UK English default, while en_US is caught by the Locale.US test further
         // down.
         locale.set(TGVLocaleLocales.ENGLISH_UNITED_KINGDOM);
      } else if (appLocale.equals(Locale.CANADA_FRENCH)) {
         // Tested before the France test so that fr_CA maps to the Canadian variant; other fr_
         // locales reach the fr_ prefix fallback.
         locale.set(TGVLocaleLocales.FRENCH_CANADA);
      } else if (appLocale.equals(Locale.FRANCE) || appLocale.equals(Locale.FRENCH)) {
         locale.set(TGVLocaleLocales.FRENCH_FRANCE);
      } else if (appLocale.equals(Locale.CHINA) || 
            appLocale.equals(Locale.CHINESE)||
            appLocale.equals(Locale.SIMPLIFIED_CHINESE)||
            appLocale.equals(Locale.PRC)) {
         locale.set(TGVLocaleLocales.CHINESE_CHINA);
      } else if (appLocale.equals(Locale.TRADITIONAL_CHINESE)) {
         // zh_TW matches this constant; any other zh_ country not matched above falls to the zh_
         // prefix and becomes Chinese China.
         locale.set(TGVLocaleLocales.CHINESE_TAIWAN);
      } else if (appLocale.equals(Locale.GERMAN) || appLocale.equals(Locale.GERMANY)) {
         locale.set(TGVLocaleLocales.GERMAN_GERMANY);
      } else if (appLocale.equals(Locale.ITALIAN) || appLocale.equals(Locale.ITALY)) {
         locale.set(TGVLocaleLocales.ITALIAN_ITALY);
      } else if (appLocale.equals(Locale.JAPAN) || appLocale.equals(Locale.JAPANESE)) {
         locale.set(TGVLocaleLocales.JAPANESE_JAPAN);
      } else if (appLocale.equals(Locale.KOREA) || appLocale.equals(Locale.KOREAN)) {
         locale.set(TGVLocaleLocales.KOREAN_KOREA);
      } else if (appLocale.equals(Locale.US)) {
         locale.set(TGVLocaleLocales.ENGLISH_UNITED_STATES);
      } else if (appLocale.toString().equals("pl_PL")) {
         // Exact language_country strings are compared with Locale.toString(), so a locale with a
         // variant or a language-only locale (e.g. "pl") fails these tests and also the prefix
         // tests, which need the underscore.
         locale.set(TGVLocaleLocales.POLISH_POLAND);
      } else if (appLocale.toString().equals("ru_RU")) {
         locale.set(TGVLocaleLocales.RUSSIAN_RUSSIA);
      } else if (appLocale.toString().equals("tr_TR")) {
         locale.set(TGVLocaleLocales.TURKISH_TURKEY);
      } else if (appLocale.toString().equals("pt_PT")) {
         locale.set(TGVLocaleLocales.PORTUGUESE_PORTUGAL);
      } else if (appLocale.toString().equals("es_ES")) {
         locale.set(TGVLocaleLocales.SPANISH_SPAIN);
      } else if (appLocale.toString().equals("ar_AR")) {
         locale.set(TGVLocaleLocales.ARABIC);
      } else if (appLocale.toString().equals("bn_IN")) {
         locale.set(TGVLocaleLocales.BEGALI_INDIA);
      } else if (appLocale.toString().equals("hr_HR")) {
         locale.set(TGVLocaleLocales.CROATIAN_CROATIA);
      } else if (appLocale.toString().equals("cs_CZ")) {
         locale.set(TGVLocaleLocales.CZECH_CZECH_REPUBLIC);
      } else if (appLocale.toString().equals("da_DK")) {
         locale.set(TGVLocaleLocales.DANISH_DENMARK);
      } else if (appLocale.toString().equals("nl_NL")) {
         locale.set(TGVLocaleLocales.DUTCH_THE_NETHERLANDS);
      } else if (appLocale.toString().equals("fi_FI")) {
         locale.set(TGVLocaleLocales.FINNISH_FINLAND);
      } else if (appLocale.toString().equals("el_GR")) {
         locale.set(TGVLocaleLocales.GREEK_GREECE);
      } else if (appLocale.toString().equals("gu_IN")) {
         locale.set(TGVLocaleLocales.GUJARATI_INDIA);
      } else if (appLocale.toString().equals("he_IL")) {
         locale.set(TGVLocaleLocales.HEBREW_ISRAEL);
      } else if (appLocale.toString().equals("iw_IL")) {
         locale.set(TGVLocaleLocales.HEBREW_ISRAEL);
      } else if (appLocale.toString().equals("hi_IN")) {
         locale.set(TGVLocaleLocales.HINDI_INDIA);
      } else if (appLocale.toString().equals("hu_HU")) {
         locale.set(TGVLocaleLocales.HUNGARIAN_HUNGARY);
      } else if (appLocale.toString().equals("kn_IN")) {
         locale.set(TGVLocaleLocales.KANNADA_INDIA);
      } else if (appLocale.toString().equals("ml_IN")) {
         locale.set(TGVLocaleLocales.MALAYALAM_INDIA);
      } else if (appLocale.toString().equals("mr_IN")) {
         locale.set(TGVLocaleLocales.MARATHI_INDIA);
      } else if (appLocale.toString().equals("no_NO")) {
         locale.set(TGVLocaleLocales.NORWEGIAN);
      } else if (appLocale.toString().equals("pt_BR")) {
         locale.set(TGVLocaleLocales.PORTUGUESE_BRAZIL);
      } else if (appLocale.toString().equals("pa_IN")) {
         locale.set(TGVLocaleLocales.PUNJABI_INDIA);
      } else if (appLocale.toString().equals("ro_RO")) {
         locale.set(TGVLocaleLocales.ROMANIAN_ROMANIA);
      } else if (appLocale.toString().equals("sk_SK")) {
         locale.set(TGVLocaleLocales.SLOVAK_SLOVAKIA);
      } else if (appLocale.toString().equals("es_AR")
            || appLocale.toString().equals("es_BO")
            || appLocale.toString().equals("es_CL")
            || appLocale.toString().equals("es_CO")
            || appLocale.toString().equals("es_CR")
            || appLocale.toString().equals("es_DO")
            || appLocale.toString().equals("es_EC")
            || appLocale.toString().equals("es_GT")
            || appLocale.toString().equals("es_HN")
            || appLocale.toString().equals("es_MX")
            || appLocale.toString().equals("es_NI")
            || appLocale.toString().equals("es_PA")
            || appLocale.toString().equals("es_PE")
            || appLocale.toString().equals("es_PR")
            || appLocale.toString().equals("es_PY")
            || appLocale.toString().equals("es_SV")
            || appLocale.toString().equals("es_US")
            || appLocale.toString().equals("es_UY")
            || appLocale.toString().equals("es_VE")) {
         // Listed Latin American and US Spanish locales map here; any other es_ locale, such as
         // es_CU, reaches the es_ prefix test and becomes Spanish Spain.
         locale.set(TGVLocaleLocales.SPANISH_MEXICO);
      } else if (appLocale.toString().equals("sv_SE")) {
         locale.set(TGVLocaleLocales.SWEDISH_SWEDEN);
      } else if (appLocale.toString().equals("ta_IN")) {
         locale.set(TGVLocaleLocales.TAMIL_INDIA);
      } else if (appLocale.toString().equals("te_IN")) {
         locale.set(TGVLocaleLocales.TELUGU_INDIA);
      } else if (appLocale.toString().equals("th_TH")) {
         locale.set(TGVLocaleLocales.THAI_THAILAND);
      } else if (appLocale.toString().equals("uk_UA")) {
         locale.set(TGVLocaleLocales.UKRAINIAN_UKRAINE);
      } else if (appLocale.toString().equals("vi_VN")) {
         locale.set(TGVLocaleLocales.VIETNAMESE_VIETNAM);
      } else if (appLocale.toString().startsWith("pl_")) {
         // The prefix fallbacks catch the same languages in countries not listed above, e.g. pt_AO
         // becomes Portuguese Portugal and fr_BE becomes French France.
         locale.set(TGVLocaleLocales.POLISH_POLAND);
      } else if (appLocale.toString().startsWith("ru_")) {
         locale.set(TGVLocaleLocales.RUSSIAN_RUSSIA);
      } else if (appLocale.toString().startsWith("tr_")) {
         locale.set(TGVLocaleLocales.TURKISH_TURKEY);
      } else if (appLocale.toString().startsWith("pt_")) {
         locale.set(TGVLocaleLocales.PORTUGUESE_PORTUGAL);
      } else if (appLocale.toString().startsWith("es_")) {
         locale.set(TGVLocaleLocales.SPANISH_SPAIN);
      } else if (appLocale.toString().startsWith("fr_")) {
         locale.set(TGVLocaleLocales.FRENCH_FRANCE);
      } else if (appLocale.toString().startsWith("it_")) {
         locale.set(TGVLocaleLocales.ITALIAN_ITALY);
      } else if (appLocale.toString().startsWith("ar_")) {
         locale.set(TGVLocaleLocales.ARABIC);
      } else if (appLocale.toString().startsWith("bn_")) {
         locale.set(TGVLocaleLocales.BEGALI_INDIA);
      } else if (appLocale.toString().startsWith("hr_")) {
         locale.set(TGVLocaleLocales.CROATIAN_CROATIA);
      } else if (appLocale.toString().startsWith("cs_")) {
         locale.set(TGVLocaleLocales.CZECH_CZECH_REPUBLIC);
      } else if (appLocale.toString().startsWith("da_")) {
         locale.set(TGVLocaleLocales.DANISH_DENMARK);
      } else if (appLocale.toString().startsWith("de_")) {
         locale.set(TGVLocaleLocales.GERMAN_GERMANY);
      } else if (appLocale.toString().startsWith("nl_")) {
         locale.set(TGVLocaleLocales.DUTCH_THE_NETHERLANDS);
      } else if (appLocale.toString().startsWith("fi_")) {
         locale.set(TGVLocaleLocales.FINNISH_FINLAND);
      } else if (appLocale.toString().startsWith("el_")) {
         locale.set(TGVLocaleLocales.GREEK_GREECE);
      } else if (appLocale.toString().startsWith("gu_")) {
         locale.set(TGVLocaleLocales.GUJARATI_INDIA);
      } else if (appLocale.toString().startsWith("he_")) {
         locale.set(TGVLocaleLocales.HEBREW_ISRAEL);
      } else if (appLocale.toString().startsWith("hi_")) {
         locale.set(TGVLocaleLocales.HINDI_INDIA);
      } else if (appLocale.toString().startsWith("hu_")) {
         locale.set(TGVLocaleLocales.HUNGARIAN_HUNGARY);
      } else if (appLocale.toString().startsWith("ja_")) {
         locale.set(TGVLocaleLocales.JAPANESE_JAPAN);
      } else if (appLocale.toString().startsWith("ko_")) {
         locale.set(TGVLocaleLocales.KOREAN_KOREA);
      } else if (appLocale.toString().startsWith("kn_")) {
         locale.set(TGVLocaleLocales.KANNADA_INDIA);
      } else if (appLocale.toString().startsWith("ml_")) {
         locale.set(TGVLocaleLocales.MALAYALAM_INDIA);
      } else if (appLocale.toString().startsWith("mr_")) {
         locale.set(TGVLocaleLocales.MARATHI_INDIA);
      } else if (appLocale.toString().startsWith("no_")) {
         locale.set(TGVLocaleLocales.NORWEGIAN);
      } else if (appLocale.toString().startsWith("pa_")) {
         locale.set(TGVLocaleLocales.PUNJABI_INDIA);
      } else if (appLocale.toString().startsWith("ro_")) {
         locale.set(TGVLocaleLocales.ROMANIAN_ROMANIA);
      } else if (appLocale.toString().startsWith("sk_")) {
         locale.set(TGVLocaleLocales.SLOVAK_SLOVAKIA);
      } else if (appLocale.toString().startsWith("sv_")) {
         locale.set(TGVLocaleLocales.SWEDISH_SWEDEN);
      } else if (appLocale.toString().startsWith("ta_")) {
         locale.set(TGVLocaleLocales.TAMIL_INDIA);
      } else if (appLocale.toString().startsWith("te_")) {
         locale.set(TGVLocaleLocales.TELUGU_INDIA);
      } else if (appLocale.toString().startsWith("th_")) {
         locale.set(TGVLocaleLocales.THAI_THAILAND);
      } else if (appLocale.toString().startsWith("uk_")) {
         locale.set(TGVLocaleLocales.UKRAINIAN_UKRAINE);
      } else if (appLocale.toString().startsWith("vi_")) {
         locale.set(TGVLocaleLocales.VIETNAMESE_VIETNAM);
      } else if (appLocale.toString().startsWith("zh_")) {
         locale.set(TGVLocaleLocales.CHINESE_CHINA);
      } else {
         // Default for every locale not matched, including English outside the US and languages
         // missing from the list.
         locale.set(TGVLocaleLocales.ENGLISH_UNITED_KINGDOM);
      }
   }

   // ///////////////////////////////////////////////////
   // ### GPU Accelerated Rendering
   // ///////////////////////////////////////////////////

   private void eglCheckError(EGL10 egl, String msg) {
      // eglGetError returns and clears the last error, so calling it right after each EGL call
      // attributes the code to that call; errors are only logged and the probe continues.
      int error = egl.eglGetError();
      if (error != EGL10.EGL_SUCCESS) {
         TGVLog.d("EGL", msg + " error " + Integer.toHexString(error));
      }
   }

   /**
    * Called with the GL_RENDERER string only while the first probe runs; its answer is cached in
    * the static gpuCapable field, so overriding it has no effect once a probe has happened in the
    * process.
    */
   protected boolean isAcceptableGpu(String gpuRendererId) {
      //
      // Accepts every GPU; subclasses can reject
      // specific renderers.
      //
      return true;
   }

   /**
    * Returns the cached answer when one exists; otherwise it creates a throw-away context and
    * 16x16 pbuffer, reads the renderer name, asks isAcceptableGpu, tears everything down and
    * caches CAPABLE or INCAPABLE.
    */
   private GpuCapability gpuRenderingCapable() {
      EGL10 egl = (EGL10) EGLContext.getEGL();
      GpuCapability usingGpuRendering = GpuCapability.INCAPABLE;

      // Only UNDETECTED triggers a probe, so the EGL work runs at most once per process.
      if (gpuCapable != GpuCapability.UNDETECTED) {
         usingGpuRendering = gpuCapable;
      } else {
         // The default display is initialised here and terminated at the end of this branch.
         EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
         int[] version = new int[2];
         egl.eglInitialize(dpy, version);

         eglCheckError(egl, "eglInitialize");

         // Only a 16-bit depth buffer is required; the first config that EGL returns is used.
         int[] configSpec = new int[] { //
               EGL10.EGL_DEPTH_SIZE, 16, //
                     EGL10.EGL_NONE };

         EGLConfig[] configs = new EGLConfig[1];
         int[] num_config = new int[1];
         // Asks for at most one config; configs[0] is used without checking num_config.
         egl.eglChooseConfig(dpy, configSpec, configs, 1, num_config);

         eglCheckError(egl, "eglChooseConfig");

         EGLConfig config = configs[0];
         EGLContext context = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, null);

         eglCheckError(egl, "eglCreateContext");

         int[] surfaceAttribs = { EGL10.EGL_WIDTH, 16, EGL10.EGL_HEIGHT, 16, EGL10.EGL_NONE };
         // A 16x16 offscreen pbuffer gives the context something to be current on, without
         // touching the window surface.
         EGLSurface surface = egl.eglCreatePbufferSurface(dpy, config, surfaceAttribs);

         eglCheckError(egl, "eglCreatePbufferSurface");

         if (surface == EGL10.EGL_NO_SURFACE) {
            TGVLog.d("EGL", "EGL_NO_SURFACE created");
         }

         // A context must be current before glGetString returns the renderer string.
         egl.eglMakeCurrent(dpy, surface, surface, context);

         GL11 gl = (GL11) context.getGL();

         String gpuRendererId = gl.glGetString(GL11.GL_RENDERER);
         TGVLog.d("EGL", "GL_RENDERER: " + gpuRendererId);

         // CAPABLE is only reported if the renderer name is accepted; any other path leaves
         // INCAPABLE.
         if (isAcceptableGpu(gpuRendererId)) {
            usingGpuRendering = GpuCapability.CAPABLE;
         }

         // The context is released before the surface and context are destroyed and the display
         // terminated, which leaves no EGL state behind for the real display view.
         egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
         egl.eglDestroySurface(dpy, surface);
         egl.eglDestroyContext(dpy, context);
         egl.eglTerminate(dpy);

         // Stores the outcome so later calls return it without probing.
         if (usingGpuRendering == GpuCapability.CAPABLE) {
            gpuCapable = GpuCapability.CAPABLE;
         } else {
            gpuCapable = GpuCapability.INCAPABLE;
         }

         usingGpuRendering = gpuCapable;
      }

      return usingGpuRendering;
   }

   // ///////////////////////////////////////////////////
   // ### LIFECYCLE METHODS
   // ///////////////////////////////////////////////////

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The license check starts before any view is built; its outcome arrives through the
      // validLicense, noValidLicense or noCheckMade callbacks.
      drmChecker = new DRMChecker(this);
      if (drmChecker != null) {
         drmChecker.doCheck(this);
      }
      // The app singleton must exist before any input or lifecycle callback, since they all call
      // it.
      this.tgvApp = TGVApp.getInstance();

      // This FrameLayout becomes the content view and also serves as the IME input connection for
      // the soft keyboard.
      this.viewGroup = new ViewWithBIC(this);
      SurfaceView view;
      
      // The GPU probe only runs when the core asks for OpenGL; otherwise the software display is
      // used without touching EGL.
      if (TGVCore.useOpenGL() && gpuRenderingCapable() == GpuCapability.CAPABLE) {
         TGVGlDisplay tv = new TGVGlDisplay(this, this);

         view = tv;
         tv.setRenderer(new TGVGlRenderer(tv));
         // With RENDERMODE_WHEN_DIRTY the GL view draws only when a render is requested, not
         // continuously.
         tv.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
         this.tgvDisplay = tv;
      } else {
         TGVDisplay tv = new TGVDisplay(this, this);

         view = tv;
         this.tgvDisplay = tv;
      }

      // If Video surface is available, insert it below the tgvDisplay surface.
      if (TGVVideo.isVideoEnabled()) {
         // A FrameLayout draws children in the order added, so adding the video first keeps it
         // beneath the display surface added next.
         tgvVideo  = new TGVVideo(this, tgvDisplay);
         this.viewGroup.addView(tgvVideo);
      }

      // The display view is the one that gets the touch listener below, so touches on the video
      // surface alone are not tracked.
      this.viewGroup.addView(view);
      
      // Runs after the views are in the layout but before setContentView, the last point where
      // window features can still be requested.
      onPreContentViewSetup();

      // After this call requestWindowFeature can no longer be used.
      setContentView(this.viewGroup);

      // onTouch relies on tsReflector, which is created a few lines later but before any touch
      // event can be delivered, since onCreate finishes first.
      view.setOnTouchListener(this);

      // The card receiver below forwards mount and unmount to this object, so it must exist before
      // the receiver is registered.
      this.tgvFileSys = new TGVFileSys();
      this.tgvNetwork = new TGVNetwork(this);
      // doCleanUp unregisters this receiver and then nulls the field.
      this.tgvNetwork.registerNetworkStateBroadcastReceiver();
      this.csbr = new CardStateBroadcastReceiver();
      // Registered with the activity context; doCleanUp must unregister it before the activity is
      // destroyed.
      this.csbr.register();
      // Both reflectors are needed by onTouch, onKeyDown and onKeyUp.
      this.tsReflector = new TouchScreenReflector();
      this.keyEventReflector = new KeyEventReflector();

      // Track the zoom range reported by the core
      tgvControl = TGVControl.getInstance();
      // The listener copies the current, minimum and maximum zoom reported by the core into this
      // activity, truncating each to int.
      tgvControlListener = new TGVControlAdapter() {
         @Override
         public void onZoom(TGVControlZoomEvent event) {
            zoomLevel = (int) event.getZoom();
            minZoom = (int) event.getMinZoom();
            maxZoom = (int) event.getMaxZoom();
         }
      };
      // Removed again in doCleanUp.
      tgvControl.addControlListener(tgvControlListener);

      // These objects are created for their constructors' side effects; no reference is kept here.
      new TGVTcp(this);
      new TGVSystem(this);
   }
   
   /**
    * Implement me if you need to do extra initialisation before the content view is set
    */
   public void onPreContentViewSetup() {
      // do nothing here
   }

   @Override
   protected void onDestroy() {
      TGVLog.d(debugTag, "onDestroy:" + isFinishing());
      // Safe to repeat after onPause ran the clean-up, since the released fields were nulled
      // there; only the control listener removal runs again.
      doCleanUp();
      super.onDestroy();
   }

   // ///////////////////////////////////////////////////
   // ### EVENT HANDLING
   // ///////////////////////////////////////////////////

   /**
    * This gets called when a DRM check has been completed with a valid license
    */
   @Override
   public void validLicense() {
   }

   /**
    * This gets called when a DRM check has been completed with an invalid license
    */
   @Override
   public void noValidLicense(int ercode) {
   }

   @Override
   public void noCheckMade() {
      // Only logged; no other action is taken when the check was not made.
      TGVLog.d(debugTag, "noCheckMade");
   }

   // ///////////////////////////////////////////////////
   // ### INTERNALS
   // ///////////////////////////////////////////////////

   private TGVCommand translateCommand(int keyCode, boolean ctrl, boolean shift) {
      // Returns TGVCommand.NONE for any combination not listed, and onKeyDown then uses its value
      // as the key code.
      TGVLog.d(debugTag, "translateCommand:::keyCode " + keyCode);
      // Ctrl+Shift is tested first because the Ctrl-only branch would otherwise take these keys,
      // e.g. Ctrl+Shift+Home gives SelectionDocStart rather than DocStart.
      if (ctrl && shift) // ctrlshift pressed
      {
         TGVLog.d(debugTag, "translateCommand:::ctrl+shift pressed:::" + keyCode);
         switch (keyCode) {
            case KeyEventReflector.KEYCODE_MOVE_HOME: {
               return TGVCommand.SelectionDocStart;
            }
            case KeyEventReflector.KEYCODE_MOVE_END: {
               // Ctrl+Shift+End
               return TGVCommand.SelectionDocEnd;
            }
            default: {
               return TGVCommand.NONE;
            }
         }
      } else if (ctrl) // ctrl pressed
      {
         TGVLog.d(debugTag, "translateCommand:::ctrl pressed:::" + keyCode);
         // Ctrl letters are matched by Android key code, not by character, so they work whatever
         // the keyboard layout produces for the letter.
         switch (keyCode) {
            case KeyEvent.KEYCODE_F: {
               return TGVCommand.SEARCH;
            }
            case KeyEvent.KEYCODE_C: {
               return TGVCommand.COPY;
            }
            case KeyEvent.KEYCODE_X: {
               return TGVCommand.CUT;
            }
            case KeyEvent.KEYCODE_V: {
               return TGVCommand.PASTE;
            }
            case KeyEvent.KEYCODE_Z: {
               return TGVCommand.UNDO;
            }
            case KeyEvent.KEYCODE_Y: {
               return TGVCommand.REDO;
            }
            case KeyEvent.KEYCODE_S: {
               // Ctrl+s
               return TGVCommand.SAVE;
            }
            case KeyEventReflector.KEYCODE_MOVE_HOME: {
               return TGVCommand.DocStart;
            }
            case KeyEventReflector.KEYCODE_MOVE_END: {
               // Ctrl+End
               return TGVCommand.DocEnd;
            }
            default: {
               return TGVCommand.NONE;
            }
         }
      } else if (shift) // shift pressed
      {
         TGVLog.d(debugTag, "translateCommand:::shift pressed:::" + keyCode);
         // Only reached when Ctrl is up; onKeyDown and onKeyUp call it with shift when the event
         // has no Unicode character, such as arrows, Home and End.
         switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: {
               return TGVCommand.SelectionCharBack;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
               return TGVCommand.SelectionCharForward;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
               return TGVCommand.SelectionLineUp;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
               return TGVCommand.SelectionLineDown;
            }
            case KeyEventReflector.KEYCODE_MOVE_HOME: {
               return TGVCommand.SelectionLineStart;
            }
            case KeyEventReflector.KEYCODE_MOVE_END: {
               // Shift+End
               return TGVCommand.SelectionLineEnd;
            }
            default: {
               return TGVCommand.NONE;
            }
         }
      } else {
         // Neither modifier held: no command.
         return TGVCommand.NONE;
      }
   }

   private TGVKey translateSpecialKey(int key) {
      TGVLog.d(debugTag, "translateSpecialKey:::" + key);

      // Maps keys that have no Unicode character to engine key values; anything else gives
      // TGVKey.NONE.
      switch (key) {
         case KeyEvent.KEYCODE_DPAD_LEFT: {
            return TGVKey.LEFT;
         }
         case KeyEvent.KEYCODE_DPAD_RIGHT: {
            return TGVKey.RIGHT;
         }
         case KeyEvent.KEYCODE_DPAD_UP: {
            return TGVKey.UP;
         }
         case KeyEvent.KEYCODE_DPAD_DOWN: {
            return TGVKey.DOWN;
         }
         case KeyEvent.KEYCODE_BACK: {
            return TGVKey.BACK;
         }
         // Volume keys become the zoom values, which keyCodeIsRelevantToOurInterests then filters
         // out in this class.
         case KeyEvent.KEYCODE_VOLUME_UP: {
            return TGVKey.DED_ZOOM_IN;
         }
         case KeyEvent.KEYCODE_VOLUME_DOWN: {
            return TGVKey.DED_ZOOM_OUT;
         }
         case KeyEvent.KEYCODE_DPAD_CENTER: {
            return TGVKey.DED_SELECT;
         }
         case KeyEvent.KEYCODE_SEARCH: {
            return TGVKey.SEARCH;
         }
         case KeyEvent.KEYCODE_DEL: {
            return TGVKey.BACKSPACE;
         }
         case KeyEventReflector.KEYCODE_PAGE_UP: {
            return TGVKey.PAGEUP;
         }
         case KeyEventReflector.KEYCODE_PAGE_DOWN: {
            return TGVKey.PAGEDOWN;
         }
         case KeyEventReflector.KEYCODE_MOVE_HOME: {
            return TGVKey.HOME;
         }
         case KeyEventReflector.KEYCODE_MOVE_END: {
            return TGVKey.END;
         }
         default:
            return TGVKey.NONE;
      }
   }

   /**
    * Reports the Ctrl state through KeyEvent.isCtrlPressed found by reflection when it exists, and
    * otherwise follows Ctrl key down and up events itself.
    */
   private class KeyEventReflector {
      public static final int KEYCODE_PAGE_UP = 92;
      public static final int KEYCODE_PAGE_DOWN = 93;
      public static final int KEYCODE_MOVE_HOME = 122;
      public static final int KEYCODE_MOVE_END = 123;

      /**
       * Used only in fallback mode; set on a Ctrl key down and cleared on its key up.
       */
      private boolean ctrlKeyPressed = false;

      /**
       * Null when the method is missing; that null selects the fallback path in both methods
       * below.
       */
      private Method reflectIsCtrlPressed;

      public KeyEventReflector() {
         initMembers();
      }

      private void initMembers() {
         try {
            // Looked up once at construction, so each key event costs one invoke rather than a
            // lookup.
            reflectIsCtrlPressed = KeyEvent.class.getMethod("isCtrlPressed");
         } catch (NoSuchMethodException e) {
            TGVLog.d(debugTag, "KeyEvent.isCtrlPressed() not supported");
         }
      }

      /**
       * Key codes 113 and 114 are the left and right Ctrl keys, as the inline note says; other
       * codes leave the state unchanged.
       */
      public void trackCtrlKey(final int keycode, final boolean keydownPress) {
         if (reflectIsCtrlPressed == null) {
            if (keycode == 113 || keycode == 114) { // CTRL_LEFT || CTRL_RIGHT
               ctrlKeyPressed = keydownPress;
            }
         }
      }

      /**
       * A failing reflective call logs and returns false, so the key is then treated as having no
       * Ctrl.
       */
      public boolean isCtrlPressed(final KeyEvent keyEvent) {
         boolean pressed = false;

         if (reflectIsCtrlPressed == null) {
            pressed = ctrlKeyPressed;
         } else {
            try {
               // The returned Boolean is unboxed; isCtrlPressed returns a primitive boolean, so
               // the result is never null.
               pressed = (Boolean) reflectIsCtrlPressed.invoke(keyEvent);
            } catch (Exception e) {
               TGVLog.d(debugTag, "KeyEventReflector:::isCtrlPressed, exception");
            }
         }

         return pressed;
      }
   }

   /**
    * Reaches the multi-touch MotionEvent methods through reflection; when a method is missing or a
    * call fails, each getter returns a fixed default instead of throwing.
    */
   private class TouchScreenReflector {

      public static final int ACTION_POINTER_DOWN = 5;
      public static final int ACTION_POINTER_UP = 6;

      /**
       * Each Method stays null if its lookup failed.
       */
      private Method reflectGetPointerCount;
      private Method reflectGetPointerId;
      private Method reflectGetX;
      private Method reflectGetY;

      public TouchScreenReflector() {
         initMembers();
      }

      private void initMembers() {
         try {
            // Each lookup has its own try so a missing method does not stop the others from being
            // found.
            reflectGetPointerCount = MotionEvent.class.getMethod("getPointerCount");
         } catch (NoSuchMethodException e) {
            TGVLog.d(debugTag, "MotionEvent.getPointerCount() not supported");
         }

         try {
            reflectGetPointerId = MotionEvent.class.getMethod("getPointerId", Integer.TYPE);
         } catch (NoSuchMethodException e) {
            TGVLog.d(debugTag, "MotionEvent.getPointerId() not supported");
         }

         try {
            reflectGetX = MotionEvent.class.getMethod("getX", Integer.TYPE);
         } catch (NoSuchMethodException e) {
            TGVLog.d(debugTag, "MotionEvent.getX() not supported");
         }

         try {
            reflectGetY = MotionEvent.class.getMethod("getY", Integer.TYPE);
         } catch (NoSuchMethodException e) {
            TGVLog.d(debugTag, "MotionEvent.getY() not supported");
         }
      }

      /**
       * Defaults to 1, so without reflection onTouch uses the single-pointer branches.
       */
      public int getPointerCount(final MotionEvent motionEvent) {
         int count = 1;

         if (reflectGetPointerCount != null) {
            try {
               count = (Integer) reflectGetPointerCount.invoke(motionEvent);
            } catch (Exception e) {
               TGVLog.d(debugTag, "getPointerCount, exception");
            }
         }

         return count;
      }

      /**
       * Defaults to 0, so every touch then gets the id TOUCHBASE + 0.
       */
      public int getPointerId(final MotionEvent motionEvent, final int index) {
         int id = 0;

         if (reflectGetPointerId != null) {
            try {
               id = (Integer) reflectGetPointerId.invoke(motionEvent, index);
            } catch (Exception e) {
               TGVLog.d(debugTag, "getPointerId, exception");
            }
         }

         return id;
      }

      /**
       * Gated on the getPointerId method being present; any exception from the call, including a
       * missing getX, yields 0.
       */
      public int getX(final MotionEvent motionEvent, final int index) {
         int x = 0;

         // The returned float is truncated toward zero, so 12.9 becomes 12.
         if (reflectGetPointerId != null) {
            try {
               x = (int) ((Float) reflectGetX.invoke(motionEvent, index)).floatValue();
            } catch (Exception e) {
               TGVLog.d(debugTag, "getX, exception");
               x = 0;
            }
         }

         return x;
      }

      /**
       * Same gating and truncation as getX; the index is passed in an explicit argument array.
       */
      public int getY(final MotionEvent motionEvent, final int index) {
         int y = 0;

         if (reflectGetPointerId != null) {
            try {
               Object[] args = { index };
               y = (int) ((Float) reflectGetY.invoke(motionEvent, args)).floatValue();
            } catch (Exception e) {
               TGVLog.d(debugTag, "getY, exception");
               y = 0;
            }
         }

         return y;
      }

   }

   /**
    * Acts as the IME target: it creates the input connection, sets the editor attributes the soft
    * keyboard sees, shows and hides the keyboard, and watches layout changes to guess keyboard
    * visibility and resize the display's active area.
    */
   public class ViewWithBIC extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

      protected RenvarenBIC bic;
      private InputMethodManager imm;
      private Context ctx;
      private int currentWidth = 0;
      private int currentHeight = 0;
      private boolean isSecret = false;
      /**
       * Fraction of the full display height that must be hidden before the keyboard counts as
       * visible; see onGlobalLayout.
       */
      private final double MIN_KEYBOARD_HEIGHT = 0.3;

      public ViewWithBIC(Context context) {
         super(context);
         imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
         // The connection is created with this view as its target; its constructor restarts input,
         // so imm must already be set.
         bic = new RenvarenBIC(this, true, imm);
         // The view must take focus to receive an input connection from the IME.
         setFocusableInTouchMode(true);
         setFocusable(true);
         this.ctx = context;

         // Without this registration onGlobalLayout would never run, and keyboard visibility and
         // the active rectangle would not be updated.
         final ViewTreeObserver vto = getViewTreeObserver();
         if (vto != null) {
            vto.addOnGlobalLayoutListener(this);
         }
      }

      /**
       * Called by the IME after a restartInput; every field is reset each time so the attributes
       * reflect the current isSecret state.
       */
      @Override
      public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
         final Configuration config = ctx.getResources().getConfiguration();
         TGVLog.d(debugTag, "onCreateInputConnection(),config.keyboard" + config.keyboard);

         outAttrs.imeOptions = 0;

         // Any keyboard configuration other than the 12-key type gets IME_FLAG_NO_EXTRACT_UI, so
         // the IME does not open its full-screen extract editor.
         if (config.keyboard != Configuration.KEYBOARD_12KEY) {
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
         }

         // Multi-line text lets the Enter key reach the connection as a key event instead of being
         // taken as an editor action.
         outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
         TGVLog.d(debugTag, "isSecret:" + isSecret);
         // Adding the password variation makes the IME hide input and, typically, stop suggestions
         // while a secret field is edited.
         if (isSecret) {
            outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
         }
         
         // Uses the caps mode at the current cursor of the connection's editable.
         outAttrs.initialCapsMode = bic.getCursorCapsMode(outAttrs.inputType);

         outAttrs.privateImeOptions = null;

         // The initial selection comes from the one-space editable, normally a cursor after the
         // space at position 1.
         outAttrs.initialSelStart = Selection.getSelectionStart(bic.myEditable);
         outAttrs.initialSelEnd = Selection.getSelectionEnd(bic.myEditable);
         outAttrs.actionLabel = null;
         outAttrs.actionId = 0;
         outAttrs.extras = null;
         outAttrs.hintText = null;

         return bic;
      }

      /**
       * forceRestart makes the IME re-read the editor attributes even when the secret flag has not
       * changed.
       */
      public void showSoftKeyboard(final boolean _isSecret, boolean forceRestart) {
         TGVLog.d(debugTag, "showSoftKeyboard(): " + _isSecret + ", " + forceRestart);

         // restartInput makes the IME call onCreateInputConnection again, so a changed password
         // mode takes effect.
         if (this.isSecret != _isSecret || forceRestart) {
            this.isSecret = _isSecret;
            imm.restartInput(this);
         }

         // The result arrives asynchronously; the app is told about visibility only when the IME
         // answers.
         imm.showSoftInput(this, getInputFlag(), new ResultReceiver(this.getHandler()) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
               // Both shown results, fresh or already shown, count as visible; hidden or
               // unchanged-hidden results report not visible.
               switch (resultCode) {
                  case InputMethodManager.RESULT_SHOWN: // fall-through
                  case InputMethodManager.RESULT_UNCHANGED_SHOWN: {
                     tgvApp.keyboardVisible(true, true);
                     break;
                  }
                  default: {
                     tgvApp.keyboardVisible(true, false);
                     break;
                  }
               }
            }
         });
      }

      /**
       * Sends any composition in progress as committed text first, then hides the keyboard and
       * reports it hidden at once, without waiting for an IME result.
       */
      public void hideSoftKeyboard() {
         TGVLog.d(debugTag, "hideSoftKeyboard()");
         // Without this the text being composed would be lost when the IME closes.
         bic.commitThenClearComposingText();
         imm.hideSoftInputFromWindow(viewGroup.getWindowToken(), 0);
         tgvApp.keyboardVisible(true, false);
      }

      /**
       * Keyboard visibility is derived here from how much of the screen height the visible frame
       * leaves out.
       */
      @Override
      public void onGlobalLayout() {
         final int displayFullHeight = getResources().getDisplayMetrics().heightPixels;
         final Rect r = new Rect();

         viewGroup.getWindowVisibleDisplayFrame(r);

         TGVLog.d(debugTag, "onGlobalLayout()");

         // Moving the top down by the title-bar height also shrinks r.height(), because Rect
         // height is bottom minus top.
         r.top += getTitleBarHeight();

         // Layout passes that leave the size unchanged are ignored, so the app is not told about
         // the keyboard or the rectangle repeatedly.
         if (currentWidth == r.width() && currentHeight == r.height()) {
            TGVLog.d(debugTag, "Don't bother resetting focusable rectangle");
            return;
         }

         // Stored before the checks below, so a later layout with the same size returns early even
         // if this pass stopped before setting the rectangle.
         currentWidth = r.width();
         currentHeight = r.height();

         // check how much keyboard occupies the screen
         final int hiddenDisplayHeight = displayFullHeight - r.height();
         // Example: display height 800 and visible height 400 hide 400 pixels, more than 0.3 * 800
         // = 240, so the keyboard is reported visible; visible height 700 hides 100 and is
         // reported hidden.
         if (hiddenDisplayHeight > MIN_KEYBOARD_HEIGHT * (double) displayFullHeight) {
            tgvApp.keyboardVisible(true, true);
         } else {
            tgvApp.keyboardVisible(true, false);
         }

         // check whether viewGroup fits to rectangle we've just got
         if (viewGroup.getHeight() < r.height()) {
            // If the layout is still shorter than the visible frame, the display's active
            // rectangle is left as it was.
            return;
         }

         // The display is given the visible width and height with the top-left offset, after the
         // title-bar adjustment.
         tgvDisplay.screenSetActiveRectangle(r.width(), r.height(), r.left, r.top);
      }
   }

   /**
    * Computes the space between the status bar and the content view, with 0 as the floor.
    */
   private int getTitleBarHeight() {
      Rect rect = new Rect();
      Window window = getWindow();

      window.getDecorView().getWindowVisibleDisplayFrame(rect);

      // The visible frame's top is where the status bar ends.
      int statusBarHeight = rect.top;
      int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
      int titleBarHeight = contentViewTop - statusBarHeight;

      // Clamped because the content top can be above the frame top, for instance in fullscreen,
      // which would give a negative result.
      if (titleBarHeight < 0) {
         titleBarHeight = 0;
      }

      return titleBarHeight;
   }

   /**
    * One slot of the touch table; an id of INVALID_TOUCH_ID marks it free, and lastX/lastY keep
    * the last position for pointers cancelled in onPause.
    */
   private class TGVTouchPoint
   {
      private static final int INVALID_TOUCH_ID = -1;
      public int id = INVALID_TOUCH_ID;
      public int lastX = 0;
      public int lastY = 0;
   }

   /**
    * Keeps a small editable buffer for the IME and reports committed text, composing text and
    * deletions to the app. Its local buffer is reset to a single space whenever it would run empty
    * or the cursor reaches an edge.
    */
   private class RenvarenBIC extends BaseInputConnection {

      /**
       * Public so ViewWithBIC can read its selection for the editor attributes.
       */
      public SpannableStringBuilder myEditable;

      private InputMethodManager imm;
      private ViewWithBIC view;
      /**
       * Set by the first getExtractedText call; updateExtractedText only pushes updates after an
       * IME has made such a request.
       */
      private ExtractedTextRequest etReq = null;
      /**
       * Non-null only between a setComposingText and the commit, finish or hide that ends the
       * composition; finishComposingText and commitThenClearComposingText send it to the app as
       * committed text.
       */
      private String currentComposition = null;
      /**
       * The editable always holds at least this one character before the cursor, so a backward
       * delete from the IME has text to act on and arrives through deleteSurroundingText.
       */
      private final String defaultInlineText = " ";

      /**
       * imm must be non-null because the constructor restarts input on the target view.
       */
      public RenvarenBIC(ViewWithBIC targetView, boolean fullEditor, InputMethodManager _imm) {
         super(targetView, fullEditor);
         imm = _imm;
         view = targetView;
         myEditable = new SpannableStringBuilder();
         resetEditableText();
         // The restart makes the IME re-read the editor state after the buffer is reset.
         imm.restartInput(view);
      }

      /**
       * Clears text and spans, including any composing span, then appends the space and puts the
       * cursor after it at position 1.
       */
      private void resetEditableText() {
         TGVLog.d(debugTag, "resetEditableText()");
         myEditable.clear();
         myEditable.clearSpans();
         myEditable.append(defaultInlineText);
         Selection.setSelection(myEditable, myEditable.length());
      }

      /**
       * Pushes the whole current buffer to the IME; partial offsets of -1 with startOffset 0
       * report the full text rather than a changed range.
       */
      private void updateExtractedText() {
         // Then update ExtractedText
         if (etReq != null) {
            ExtractedText et = new ExtractedText();
            if (myEditable != null) {
               // The styled/plain choice follows the flags of the stored request, not the flags of
               // any later call.
               int l = myEditable.length();
               et.partialEndOffset = -1;
               et.partialStartOffset = -1;
               if ((etReq.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
                  et.text = myEditable.subSequence(0, l);
               } else {
                  et.text = TextUtils.substring(myEditable, 0, l);
               }
               et.flags = 0;
               et.startOffset = 0;
               et.selectionStart = Selection.getSelectionStart(myEditable);
               et.selectionEnd = Selection.getSelectionEnd(myEditable);
               imm.updateExtractedText(view, etReq.token, et);
            }
         }
      }

      /**
       * BaseInputConnection edits this buffer for the composing, commit and delete calls below.
       */
      @Override
      public Editable getEditable() {
         TGVLog.d(debugTag, "PBIC: getEditable," + myEditable.toString());
         return myEditable;
      }

      /**
       * Each update replaces the stored composition, so only the latest text is kept for a later
       * finish or hide.
       */
      @Override
      public boolean setComposingText(CharSequence text, int newCursorPosition) {
         TGVLog.d(debugTag, "PBIC: setComposingText," + text.toString());
         // Stored before super so finishComposingText can commit exactly what was last shown.
         currentComposition = text.toString();
         boolean ret = super.setComposingText(text, newCursorPosition);
         // The app receives the full composing text on every update, not a difference from the
         // previous one.
         tgvApp.imeTextComposing(text.toString());
         updateExtractedText();
         return ret;
      }

      @Override
      public boolean beginBatchEdit() {
         TGVLog.d(debugTag, "beginBatchEdit");
         return super.beginBatchEdit();
      }
      
      @Override
      public boolean clearMetaKeyStates(int states) {
         TGVLog.d(debugTag, "clearMetaKeyStates");
         return super.clearMetaKeyStates(states);
      }
      
      /**
       * Clears the stored composition without sending anything to the app.
       */
      @Override
      public boolean commitCompletion(CompletionInfo text) {
         TGVLog.d(debugTag, "commitCompletion:" + text.toString());
         boolean ret = super.commitCompletion(text);
         updateExtractedText();
         // After a completion there is nothing left for finishComposingText to commit.
         currentComposition = null;
         return ret;
      }
      
      /**
       * Committed text goes to the app before the local buffer is edited, then the composition is
       * cleared so it is not committed twice.
       */
      @Override
      public boolean commitText(CharSequence text, int newCursorPosition) {
         TGVLog.d(debugTag, "commitText:" + text.toString());

         // This call to the app happens whether or not super succeeds.
         tgvApp.imeTextCommitted(text.toString());

         boolean ret = super.commitText(text, newCursorPosition);
         updateExtractedText();
         currentComposition = null;
         return ret;
      }

      /**
       * Only pure backward deletions are forwarded; any deletion after the cursor is applied
       * locally only.
       */
      @Override
      public boolean deleteSurroundingText(int leftLength, int rightLength) {
         TGVLog.d(debugTag, "deleteSurroundingText:" + leftLength + "," + rightLength);

         // The local buffer is edited first; the app receives only the count of characters
         // deleted.
         boolean ret = super.deleteSurroundingText(leftLength, rightLength);
         // Deletions before the cursor are passed on as '\b' characters
         if (rightLength == 0) {
            // Example: leftLength 3 sends the three-character string "\b\b\b"; leftLength 0 sends
            // an empty string.
            StringBuffer composition = new StringBuffer(leftLength);
            for (int i = 0; i < leftLength; i++) {
               composition.append("\b");
            }
            tgvApp.imeTextCommitted(composition.toString());
         }

         updateExtractedText();
         return ret;
      }

      @Override
      public boolean endBatchEdit() {
         TGVLog.d(debugTag, "endBatchEdit");
         return super.endBatchEdit();
      }

      /**
       * Ends a composition by sending the stored text as committed text, since setComposingText
       * only sent it as composing text.
       */
      @Override
      public boolean finishComposingText() {
         TGVLog.d(debugTag, "finishComposingText");

         // super runs first; the commit to the app below then uses the text stored by the last
         // setComposingText.
         boolean ret = super.finishComposingText();

         if (currentComposition != null) {
            // Send the whole current composition as committed text
            tgvApp.imeTextCommitted(currentComposition);
            // Cleared so a later hide or finish does not send the same text again.
            currentComposition = null;
         }
         return ret;
      }

      @Override
      public int getCursorCapsMode(int reqModes) {
         TGVLog.d(debugTag, "getCursorCapsMode");

         return super.getCursorCapsMode(reqModes);
      }

      /**
       * Saving the request turns on updateExtractedText, so later edits are pushed to the IME
       * without another request.
       */
      @Override
      public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
         ExtractedText et = new ExtractedText();
         // Only the most recent request is kept.
         etReq = request;
         if (myEditable != null) {
            int l = myEditable.length();
            et.partialEndOffset = -1;
            et.partialStartOffset = -1;
            // Styled text keeps spans through subSequence; otherwise TextUtils.substring gives a
            // plain String.
            if ((request.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0) {
               et.text = myEditable.subSequence(0, l);
            } else {
               et.text = TextUtils.substring(myEditable, 0, l);
            }
            et.flags = 0;
            et.startOffset = 0;
            et.selectionStart = Selection.getSelectionStart(myEditable);
            et.selectionEnd = Selection.getSelectionEnd(myEditable);
         } else {
            // Unreachable while myEditable is assigned in the constructor, since it is never set
            // to null in the shown code.
            et = null;
         }

         return et;
      }

      @Override
      public CharSequence getTextAfterCursor(int n, int flags) {
         TGVLog.d(debugTag, "getTextAfterCursor");

         return super.getTextAfterCursor(n, flags);
      }

      @Override
      public CharSequence getTextBeforeCursor(int n, int flags) {
         TGVLog.d(debugTag, "getTextBeforeCursor 1");

         return super.getTextBeforeCursor(n, flags);
      }

      @Override
      public boolean performContextMenuAction(int id) {
         TGVLog.d(debugTag, "performContextMenuAction");

         return super.performContextMenuAction(id);
      }

      @Override
      public boolean performEditorAction(int actionCode) {
         TGVLog.d(debugTag, "performEditorAction");

         return super.performEditorAction(actionCode);
      }

      @Override
      public boolean performPrivateCommand(String action, Bundle data) {
         TGVLog.d(debugTag, "performPrivateCommand");

         return super.performPrivateCommand(action, data);
      }

      /**
       * Entering fullscreen mode is reported as the keyboard being visible; leaving it reports
       * nothing, which is left to onGlobalLayout and hideSoftKeyboard.
       */
      @Override
      public boolean reportFullscreenMode(boolean enabled) {
         TGVLog.d(debugTag, "reportFullscreenMode:" + enabled);

         // keyboardVisible is called with the same (true, true) arguments that other callers in
         // this file use when the keyboard is shown.
         if (enabled) {
            tgvApp.keyboardVisible(true, true);
         }

         return super.reportFullscreenMode(enabled);
      }

      /**
       * Keeps the local buffer in step for arrow, delete and Enter keys, then passes every event
       * on to the base implementation.
       */
      @Override
      public boolean sendKeyEvent(KeyEvent event) {
         TGVLog.d(debugTag, "sendKeyEvent:" + event.getKeyCode());

         // Handle LEFT and RIGHT and BACK_SPACE arrows
         int keycode = event.getKeyCode();

         // Only key releases change the buffer, so each key press-release pair edits it once.
         if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (keycode) {
               // Moves the cursor one step left; at position 0 the buffer is reset, which puts the
               // cursor back after the single space.
               case KeyEvent.KEYCODE_DPAD_LEFT: {

                  // Example: buffer " " with cursor 1 moves to 0; a second Left at 0 resets the
                  // buffer to " " with cursor 1.
                  int cursor = Selection.getSelectionStart(myEditable);
                  if (cursor > 0) {
                     Selection.setSelection(myEditable, cursor - 1);
                  } else if (cursor == 0) {
                     resetEditableText();
                  }
                  imm.restartInput(view);
                  break;
               }

               // Moves one step right while inside the text; at the end the buffer is reset. With
               // " " and cursor 1, cursor equals length 1, so the reset runs and the cursor stays
               // at 1.
               case KeyEvent.KEYCODE_DPAD_RIGHT:
                  final int cursor = Selection.getSelectionStart(myEditable);
                  if (cursor > -1 && cursor < myEditable.length()) {
                     Selection.setSelection(myEditable, cursor + 1);
                  } else if (cursor == myEditable.length()) {
                     resetEditableText();
                  }
                  imm.restartInput(view);
                  break;

               // Wrapped in a batch edit so the delete and the possible reset reach the IME as one
               // change.
               case KeyEvent.KEYCODE_DEL: {
                  beginBatchEdit();
                  final int cursorPos = Selection.getSelectionStart(myEditable);
                  TGVLog.d(debugTag, "deleting char at cursor: " + cursorPos);
                  if ((cursorPos > 0)) {
                     myEditable.delete(cursorPos - 1, cursorPos);
                  }
                  // Example: " " with cursor 1 deletes the space, length drops to 0, below 1, and
                  // the single-space buffer is restored.
                  if (myEditable.length() < defaultInlineText.length()) {
                     resetEditableText();
                  }
                  // Restarting input makes the IME drop its own view of the text and re-read the
                  // buffer.
                  imm.restartInput(view);
                  endBatchEdit();
                  break;
               }
               // Enter, Unicode 10, ends any composition first so it is committed to the app
               // before the Enter key itself is processed.
               default:
                  // An asterisk, not a newline, is inserted into the local buffer at the cursor.
                  if (event.getUnicodeChar() == 10) {
                     String straightReturn = new String("*");
                     finishComposingText();
                     myEditable.insert(Selection.getSelectionStart(myEditable), straightReturn);
                     imm.restartInput(view);
                  }
                  break;
            }
         }

         // The base implementation receives the event in every case, so the app also sees it
         // through the normal key path.
         return super.sendKeyEvent(event);
      }

      @Override
      public boolean setSelection(int start, int end) {
         TGVLog.d(debugTag, "setSelection");

         return super.setSelection(start, end);
      }

      /**
       * Sends the pending composition as committed text without touching the local buffer;
       * hideSoftKeyboard calls it before the IME closes.
       */
      public void commitThenClearComposingText() {
         TGVLog.d(debugTag, "commitThenClearComposingText");
         //
         // Ensure any text is committed before we hide the softkeyboard
         //
         // Similar handling on hide needs to be done here as for finishComposingText().
         //

         if (currentComposition != null) {
            tgvApp.imeTextCommitted(currentComposition);
            currentComposition = null;
         }
      }

   }

   /**
    * Forwards storage mount and unmount broadcasts to the file-system object; registration and
    * removal are tied to onCreate and doCleanUp.
    */
   private class CardStateBroadcastReceiver extends BroadcastReceiver {

      IntentFilter intentFilter;
      
      @Override
      public void onReceive(Context context, Intent intent) {
         TGVLog.d(debugTag, "SD card state changed:" +intent.getAction());
         // Only the two actions in the filter are handled; any other action is only logged.
         if(Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())){
            tgvFileSys.notifyCardUnmount();
         }else if(Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())){
            tgvFileSys.notifyCardMount();
         }
      }
      
      /**
       * The null test stops a second register call from registering this receiver twice.
       */
      public void register() {
     	  // Once created, the filter is never reset, so register does nothing after the first call
     	  // even if unregister has run.
     	  if ( intentFilter == null ) {
	         intentFilter = new IntentFilter();
	         intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
	         intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	         // The media broadcasts carry a file: data URI, and a filter with a data scheme is
	         // needed for them to match.
	         intentFilter.addDataScheme("file");
	         registerReceiver(this, intentFilter);
     	  }
      }
      
      /**
       * Calling this when the receiver is not registered makes unregisterReceiver throw
       * IllegalArgumentException; doCleanUp reaches it only while csbr is non-null.
       */
      public void unregister() {
         unregisterReceiver(this);
      }
     }

   /**
    * Passed straight to the display, whichever of the GL or software types onCreate chose.
    */
   public void notifyDialogVisible(final boolean dialogShown) {
      tgvDisplay.notifyDialogVisible(dialogShown);
   }

   /**
    * Three states of the static GPU cache: UNDETECTED before the first probe, then CAPABLE or
    * INCAPABLE for the rest of the process.
    */
   private static enum GpuCapability {
      CAPABLE, INCAPABLE, UNDETECTED
   }
}
