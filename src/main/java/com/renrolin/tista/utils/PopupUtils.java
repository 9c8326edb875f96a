/*
 * Builds and immediately shows AlertDialogs using the AlertDialogTheme style: a date picker,
 * alerts with one or two buttons, a number picker and a dialog holding only an OK button. Each
 * public method creates its own builder, configures it, then calls create() and show(), so callers
 * get results only through the listeners they pass in. Several overloads delegate to one another,
 * filling in default button texts or dismissing listeners. Most alerts are non-cancelable, which
 * leaves their buttons as the only way to close them.
 */
package com.renrolin.tista.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.renrolin.tista.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class PopupUtils {
  private static final float DIALOG_DIM_AMOUNT = 0.75f;

  private static final int MIN_VALUE = 0;
  private static final int MAX_VALUE = 1000;

  private PopupUtils() {}

  /**
   * Show a date picker dialog.
   *
   * @param context  The {@link Context} to use.
   * @param listener The {@link DatePicker.OnDateChangedListener} notified when the date is confirmed.
   * @param calendar The last {@link Calendar} selected by the user
   */
  public static void showDateDialog(Context context, DatePicker.OnDateChangedListener listener, Calendar calendar) {

    // The builder from createDatePickerDialog already carries the picker view and both buttons; it
    // only needs creating here.
    final AlertDialog dialog = createDatePickerDialog(context, calendar, listener).create();
    final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    // The dim amount is written into the window attributes before show(), on a 0 to 1 scale where
    // 0.75 darkens the screen behind the dialog strongly.
    params.dimAmount = DIALOG_DIM_AMOUNT;

    dialog.show();
  }

  /**
   * A dialog's custom view has no parent to inflate against, which is what the InflateParams lint
   * check flags; the layout's root layout attributes are therefore not applied.
   */
  @SuppressLint("InflateParams")
  private static AlertDialog.Builder createDatePickerDialog(Context context, Calendar calendar,
                                                     final DatePicker.OnDateChangedListener listener) {
    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final DatePicker datePicker = (DatePicker) inflater.inflate(R.layout.include_date_picker, null, false);
    configDatePicker(datePicker, calendar);

    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
    builder.setView(datePicker)
        .setPositiveButton(context.getString(R.string.done), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The change listener is used as a confirmation callback: it fires once, only on Done,
            // with the picker's current values, because configDatePicker set no listener for live
            // changes. Month is 0-based, as in Calendar.
            listener.onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
          }
        }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

    return builder;
  }

  private static void configDatePicker(DatePicker datePicker, Calendar calendar) {
    // A null calendar starts the picker on the current date.
    if (calendar == null) {
      calendar = GregorianCalendar.getInstance();
      calendar.setTime(new Date());
    }

    // Calendar and DatePicker both count months from 0, so the fields pass through unconverted.
    datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
  }

  /**
   * Show a popup with the given message.
   *
   * @param context  The {@link Context} to use.
   * @param message  The message to show.
   */
  public static void showAlert(Context context, String message) {
    showAlert(context, message, null);
  }

  /**
   * A null listener leaves the Close button doing nothing but dismissing; with
   * setCancelable(false) that button is the only way out.
   */
  public static void showAlert(Context context, String message , final DialogInterface.OnClickListener listener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
    builder.setTitle(R.string.app_name);
    builder.setCancelable(false);
    builder.setMessage(message).setNeutralButton(R.string.close, listener);

    builder.create().show();
  }

  public static void showAlertNoTitle(Context context, String message , final DialogInterface.OnClickListener listener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
    builder.setCancelable(false);
    builder.setMessage(message).setNeutralButton(R.string.close, listener);

    builder.create().show();
  }

  /**
   * Delegates to the five-argument overload with a dismissing listener as the cancel action, which
   * in turn labels that button with R.string.close; the result is a Close button and an okText
   * button that runs listener.
   */
  public static void showAlert(Context context, String message, String okText, DialogInterface.OnClickListener listener) {
    showAlert(context, message, okText, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
       dialog.dismiss();
      }},listener);
  }

  /**
   * The cancel action is the negative button and the ok action the positive one, each with
   * caller-supplied text and listener.
   */
  public static void showAlert(Context context, String message, String cancelText, String okText,
                               DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
    builder.setTitle(R.string.app_name);
    builder.setCancelable(false);
    builder.setMessage(message).setNegativeButton(cancelText, cancelListener).setPositiveButton(okText, okListener);

    builder.create().show();
  }

  public static void showAlert(Context context, String message, String okText,
                               DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
    showAlert(context, message, context.getString(R.string.close), okText, cancelListener,okListener);
  }

  /**
   * Shows an empty, cancelable dialog whose only button, OK, just closes it.
   */
  public static void showAlertNoTitle(Context context) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
    builder.setCancelable(true);
    builder.setMessage(null).setPositiveButton(R.string.ok, null);

    builder.create().show();
  }

  /**
   * Here message is a string resource id, not text.
   */
  public static void showAlertNoTitle(Context context, int message, DialogInterface.OnClickListener listener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
    builder.setCancelable(false);
    builder.setMessage(message).setPositiveButton(R.string.ok, listener);

    builder.create().show();
  }

  public static void showNumberPicker(Context context, final NumberPicker.OnValueChangeListener listener, final int startingValue) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);

    final NumberPicker picker = new NumberPicker(context);
    picker.setMinValue(MIN_VALUE);
    // The maximum is 1000 unless startingValue is larger, so setValue never has to clamp it from
    // above: 1500 gives a range of 0 to 1500, while 200 gives 0 to 1000.
    picker.setMaxValue(startingValue > MAX_VALUE ? startingValue : MAX_VALUE);
    picker.setValue(startingValue);
    // Without wrapping, scrolling past 0 or the maximum stops there instead of jumping to the
    // other end.
    picker.setWrapSelectorWheel(false);

    builder.setView(picker);
    builder.setPositiveButton(context.getString(R.string.done), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The old value reported is always startingValue, and the listener is called on Done even
        // when the value was not changed.
        listener.onValueChange(picker, startingValue, picker.getValue());
      }
    });
    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    builder.create().show();
  }

  public static void showOkButton(Context context) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
    builder.setCancelable(true);
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog dialog = builder.create();
    // show() must come before getButton, because the dialog's buttons do not exist until it has
    // been created and shown; otherwise getButton would return null.
    dialog.show();
    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

    // Stretches the positive button across the dialog's width and centers it horizontally.
    LinearLayout.LayoutParams positiveButtonParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    positiveButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
    positiveButton.setLayoutParams(positiveButtonParams);
  }

}
