/*
 * Provides app-wide static helpers: alert, confirm, text-input and scrollable-text dialogs, a help
 * toast, preference access, date parsing and formatting, saving a Bitmap to the shared image
 * store, and sizing a ListView to its rows. Two pieces of static state are shared. The cached
 * SharedPreferences is set by setPreferences, or on first use by the first-launch helpers, and is
 * read by showHelp and getPreferences. The single current help toast is cancelled by both showHelp
 * and clearHelp.
 */
package com.fenletec.smartkiosk.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;

import com.fenletec.smartkiosk.R;

import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class Common {

    public enum OperatorType { CUSTOMER, MANAGER, SUPERVISOR }
    public enum AlertType { INFO, WARNING, ERROR }
    public enum UpdateType { NEW, UPDATE, DELETE, CANCEL }

    /**
     * Callback for input(); it receives the field's text as it is when OK is pressed.
     */
    public interface OnInputListener {
        void onClick(DialogInterface dialog, int which, String input);
    }

    /**
     * Evaluated once when the class loads, from the default locale at that time.
     */
    public static final String CURRENCY_SYMBOL = Currency.getInstance(Locale.getDefault()).getSymbol();
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * Shows one OK button; the optional listener receives BUTTON_POSITIVE. ERROR and WARNING get
     * their own icons, and any other type, including null, gets the info icon.
     */
    public static void alert(Context context, String title, String message, AlertType type, final DialogInterface.OnClickListener listener) {
        AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_NoActionBar)).create();
        alert.setTitle(title);
        alert.setMessage(message);
        if (type == AlertType.ERROR) alert.setIcon(R.drawable.ic_error);
        else if (type == AlertType.WARNING) alert.setIcon(R.drawable.ic_warning);
        else alert.setIcon(R.drawable.ic_info);
        // The wrapper lets the caller pass a null listener; the button still closes the dialog.
        alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onClick(dialog, which);
            }
        });
        alert.show();
    }

    /**
     * Both buttons share one listener, which tells them apart by which: BUTTON_POSITIVE for OK and
     * BUTTON_NEGATIVE for discard.
     */
    public static void confirm(Context context, String title, String message, AlertType type, final DialogInterface.OnClickListener listener) {
        AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_NoActionBar)).create();
        alert.setTitle(title);
        alert.setMessage(message);
        if (type == AlertType.ERROR) alert.setIcon(R.drawable.ic_error);
        else if (type == AlertType.WARNING) alert.setIcon(R.drawable.ic_warning);
        else alert.setIcon(R.drawable.ic_info);
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) listener.onClick(dialog, which);
            }
        };
        alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.button_ok), click);
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.button_discard), click);
        alert.show();
    }

    /**
     * The field starts with text, and there is only an OK button, so the listener is only called
     * on confirmation.
     */
    public static void input(Context context, String title, String text, final OnInputListener listener) {
        AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme_NoActionBar)).create();
        alert.setTitle(title);
        final EditText input = new EditText(context);
        input.setText(text);
        alert.setView(input);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) listener.onClick(dialog, whichButton, input.getText().toString());
            }
        });
        alert.show();
    }

    /**
     * Shows long text in a scrollable dialog whose OK button only closes it.
     */
    public static void show(Context context, String title, String text) {
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The height and the padding below are raw pixels, not density-independent units.
        scroll.setMinimumHeight(500);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(layout);

        TextView textView = new TextView(context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(50, 50,50,50);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setText(text);
        layout.addView(textView);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setView(scroll);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.show();
    }

    /**
     * Only one help toast exists at a time; it is kept here so the next showHelp or clearHelp can
     * cancel it.
     */
    private static Toast toast;

    /**
     * helpMessage is a string resource id, position is a Gravity value, and duration is a Toast
     * duration.
     */
    public static void showHelp(Activity activity, View containerView, int helpMessage, int position, int duration) {
        // The previous toast is cancelled before the preference check, so turning tooltips off
        // still hides the one on screen.
        if (toast != null) toast.cancel();
        // The default is true, so help is shown while preferences are not loaded yet or the key
        // has not been set.
        if (sharedPreferences != null && !sharedPreferences.getBoolean("using_tooltip", true)) return;
        View layout = activity.getLayoutInflater().inflate(R.layout.toast_help, containerView.findViewById(R.id.layout_help));
        TextView helpText = layout.findViewById(R.id.text_message);
        helpText.setText(helpMessage);
        toast = new Toast(activity.getApplicationContext());
        toast.setGravity(position, 0, 0);
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    public static void clearHelp() {
        if (toast != null) toast.cancel();
    }

    /**
     * On API 24 and above this uses the first locale in the configuration's locale list; below
     * that it uses the single legacy locale field.
     */
    public static Locale getLocale(Context context){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;
    }

    /**
     * Null until setPreferences, isFirstLaunch or updateFirstLaunch sets it.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * With readAgain false, the XML defaults are written only if they have not been applied
     * before, so values the user changed are kept.
     */
    public static void setPreferences(Context context, int resource) {
        PreferenceManager.setDefaultValues(context, resource, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences() {
        return sharedPreferences;
    }

    /**
     * Returns true until updateFirstLaunch has stored false.
     */
    public static boolean isFirstLaunch(Context context) {
        if (sharedPreferences == null) sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("application-first-launch", true);
    }

    public static void updateFirstLaunch(Context context) {
        if (sharedPreferences == null) sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("application-first-launch", false);
        // commit writes synchronously, so the flag is saved before the method returns.
        editor.commit();
    }

    /**
     * After the separators T, /, -, space, :, . and Z are removed, the pattern is cut to the
     * number of digits left. A "yyyy-MM-dd" style input leaves 8 digits and is read with
     * "yyyyMMdd".
     */
    public static Date getDate(String dateString) {
        final String inputFormat = "yyyyMMddHHmmssSSS";
        dateString = dateString.replaceAll("T|/|-| |:|\\.|Z", "");
        // More than 17 digits makes substring throw StringIndexOutOfBoundsException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(inputFormat.substring(0, dateString.length()));
        try {
            // Text that cannot be parsed gives the current time instead of null.
            return simpleDateFormat.parse(dateString);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * length cuts the 23-character pattern, so 10 gives "yyyy-MM-dd", 19 gives time to the second,
     * and more than 23 throws.
     */
    public static String getDateString(int length) {
        final String outputFormat = "yyyy-MM-dd HH:mm:ss.SSS";
        SimpleDateFormat sdf = new SimpleDateFormat(outputFormat.substring(0, length));
        return sdf.format(new Date());
    }

    public static Uri getImageUri(Context context, String title, Bitmap source){
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, "From Barcode Creator");
        // The extension is added after TITLE has been stored, so only DISPLAY_NAME carries ".jpg".
        if (!title.endsWith(".jpg")) title += ".jpg";
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        // The returned Uri is the inserted row; if writing the JPEG fails, the row is deleted and
        // null is returned.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try{
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
            source.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            parcelFileDescriptor.close();
        }catch (Exception e) {
            e.printStackTrace();
            if (uri != null) context.getContentResolver().delete(uri, null, null);
            return null;
        }
        return uri;
    }

    /**
     * Measures every adapter row at most at the list's current width and sets the list's height to
     * the sum of the rows plus the dividers, so it can show every row without scrolling itself.
     * getWidth is 0 before the list has been laid out.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing a null convertView builds a new view for every row, so the cost grows with
            // the row count.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // n rows add n-1 dividers, and no rows none. For example, 3 rows of 100px with 2px dividers
        // give 304.
        layoutParams.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
    }
}
