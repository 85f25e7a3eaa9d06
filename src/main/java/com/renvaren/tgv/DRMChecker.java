package com.renvaren.tgv;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Licence check of a tGV application through the store's licensing service. This build holds no
 * licence key to verify a licence with, so a check never ends in validLicense: without the
 * service no check is made, otherwise the licence is refused.
 */
public class DRMChecker {

   /** The licence could not be verified. */
   public static final int ERROR_NOT_VERIFIED = 1;

   private static final String LICENSING_SERVICE = "com.android.vending.licensing.ILicensingService";
   private static final String LICENSING_PACKAGE = "com.android.vending";

   private final Context context;
   private final Handler handler = new Handler(Looper.getMainLooper());

   public DRMChecker(Context context) {
      this.context = context;
   }

   /**
    * Starts a check; the result reaches the callback on the UI thread unless cleanUp() comes first.
    */
   public void doCheck(final DRMCallback callback) {
      final boolean serviceFound = context.getPackageManager().resolveService(
            new Intent(LICENSING_SERVICE).setPackage(LICENSING_PACKAGE), 0) != null;
      handler.post(new Runnable() {
         @Override
         public void run() {
            if (serviceFound) {
               callback.noValidLicense(ERROR_NOT_VERIFIED);
            } else {
               callback.noCheckMade();
            }
         }
      });
   }

   /**
    * Drops the result of a check still under way.
    */
   public void cleanUp() {
      handler.removeCallbacksAndMessages(null);
   }

   public interface DRMCallback {
      void validLicense();

      void noValidLicense(int ercode);

      void noCheckMade();
   }
}
