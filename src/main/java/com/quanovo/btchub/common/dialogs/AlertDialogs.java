/*
 * Static factories build HubAlertDialog instances with a message, an optional title and one to
 * three buttons, and wire each button to a caller-supplied Runnable that is skipped when null.
 * None of them calls show(), so the caller must show the returned dialog. The String-caption
 * variants read their OK, Yes, No and Cancel labels from string resources. The Res variants take
 * int labels and pass them to HubAlertDialog's int setButton overload. messageDialog,
 * messageResDialog and threeButtonMessageDialog only forward to a titled variant with a null
 * title.
 */
package com.quanovo.btchub.common.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.quanovo.android.btchub.R;

public class AlertDialogs
{
   /**
    * One-button message dialog where the same runnable runs whether the user taps OK or cancels
    * the dialog, for example with back. Callers get a single continuation for either way out.
    */
   public static HubAlertDialog activityMessageDialog(final Activity activity,  final String msg, final Runnable runnable)
   {
      HubAlertDialog dialog = new HubAlertDialog(activity);
      dialog.setMessage(msg);
      dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok),
              new DialogInterface.OnClickListener()
              {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                    // Closing with dismiss() rather than cancel() keeps the cancel listener below
                    // from firing, so one tap runs the runnable once, not twice.
                    dialog.dismiss();
                    if (runnable != null)
                    {
                       runnable.run();
                    }
                 }
              });

      // Covers the cancel path, so a dialog closed without the button still triggers the runnable.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            dialog.dismiss();
            if (runnable != null)
            {
               runnable.run();
            }
         }
      });
      return dialog;
   }

    /**
     * A null okTxt falls back to the OK string, and a null title leaves the title unset. Passing
     * cancelable false only blocks cancelling from outside the button, because the button closes
     * the dialog itself.
     */
    public static HubAlertDialog titledMessageDialog(Context context, String title, String message,
                                                     boolean cancelable, String okTxt, final Runnable runnable) {
        final HubAlertDialog dialog = new HubAlertDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setMessage(message);
        if (title != null)
        {
            dialog.setTitle(title);
        }
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, okTxt == null ? context.getString(R.string.ok) : okTxt,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Using cancel() rather than dismiss() also triggers any cancel listener that
                    // a caller sets on the returned dialog.
                    dialog.cancel();
                    if (runnable != null)
                    {
                        runnable.run();
                    }
                }
            });
        return dialog;
    }

    /**
     * Yes runs yesAction and No only dismisses. The title goes straight to setTitle, even when it
     * is null as messageDialog passes it.
     */
    public static HubAlertDialog yesNoDialog(Context context, String title, String message, final Runnable yesAction)
    {
        final HubAlertDialog dialog = new HubAlertDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (yesAction != null)
                        {
                            yesAction.run();
                        }
                    }
                });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.no),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

        return dialog;
    }
    /**
     * Cancel runs noAction and then dismisses. The OK handler only runs yesAction and has no
     * explicit dismiss.
     */
    public static HubAlertDialog okCancelDialog(Context context, String message, final Runnable yesAction, final Runnable noAction)
    {
        HubAlertDialog dialog = new HubAlertDialog(context);
        dialog.setMessage(message);

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (yesAction != null)
                        {
                            yesAction.run();
                        }
                    }
                });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (noAction != null)
                        {
                            noAction.run();
                        }
                        dialog.dismiss();
                    }
                });

        return dialog;
    }

   /**
    * Untitled Yes/No dialog: the captions are Yes and No, not OK, and yesAction is bound to Yes.
    */
   public static HubAlertDialog messageDialog(Context context, String message, Runnable yesAction)
   {  return yesNoDialog(context, null, message, yesAction);
   }

   /**
    * Two-button dialog whose captions are int labels chosen by the caller. Neither handler
    * dismisses explicitly; each only runs its action when it is non-null.
    */
   public static HubAlertDialog buttonResDialog(Context context, String title, String message, int positiveButton,
                                                final Runnable yesAction, int negativeButton, final Runnable noAction)
   {
      final HubAlertDialog dialog = new HubAlertDialog(context);
      dialog.setTitle(title);
      dialog.setMessage(message);

      dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton,
              new DialogInterface.OnClickListener()
              {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                    if (yesAction != null)
                    {
                       yesAction.run();
                    }
                 }
              });

      dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton,
              new DialogInterface.OnClickListener()
              {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                    if (noAction != null)
                    {
                       noAction.run();
                    }
                 }
              });

      return dialog;
   }

   /**
    * Untitled form of buttonResDialog that passes null as the title and keeps the argument order.
    */
   public static HubAlertDialog messageResDialog(Context context, String message, int positiveButton,
                                                 final Runnable yesAction, int negativeButton, final Runnable noAction)
   {  return buttonResDialog(context, null, message, positiveButton, yesAction, negativeButton, noAction);
   }

   /**
    * Adds a neutral button. The argument order yes, maybe, no maps onto the positive, neutral and
    * negative slots, with maybeAction bound to neutral.
    */
   public static HubAlertDialog threeButtonResDialog(Context context, String title, String message, int positiveButton,
                                                     final Runnable yesAction, int neutralButton, final Runnable maybeAction,
                                                     int negativeButton, final Runnable noAction)
   {
      final HubAlertDialog dialog = new HubAlertDialog(context);
      dialog.setTitle(title);
      dialog.setMessage(message);

      dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton,
              new DialogInterface.OnClickListener()
              {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                    if (yesAction != null)
                    {
                       yesAction.run();
                    }
                 }
              });

      dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralButton,
              new DialogInterface.OnClickListener()
              {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                    if (maybeAction != null)
                    {
                       maybeAction.run();
                    }
                 }
              });

      dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton,
              new DialogInterface.OnClickListener()
              {
                 @Override
                 public void onClick(DialogInterface dialog, int which)
                 {
                    if (noAction != null)
                    {
                       noAction.run();
                    }
                 }
              });

      return dialog;
   }

   /**
    * Untitled three-button form where middleButton and middleAction become the neutral button.
    */
   public static HubAlertDialog threeButtonMessageDialog(Context context, String message, int positiveButton,
                                                         final Runnable yesAction, int middleButton, final Runnable middleAction,
                                                         int negativeButton, final Runnable noAction)
   {  return threeButtonResDialog(context, null, message, positiveButton, yesAction, middleButton, middleAction, negativeButton, noAction);
   }

}
