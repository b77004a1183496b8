package cytetor.android.intosport.helpers;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import cytetor.android.intosport.IntosportApplication;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class TitleString extends SpannableString {

    public TitleString(Context context, CharSequence title) {
        // replace the title with the all-caps version
        super(title.toString().toUpperCase(Locale.getDefault()));

        // get the typeface for it
        IntosportApplication app = (IntosportApplication) context.getApplicationContext();

        // set the title font
        setSpan(new CustomTypefaceSpan("Oswald", app.title_typeface), 0, length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    public TitleString(Context context, int res_id) {
        this(context, context.getResources().getString(res_id));
    }


    /** Set an Activity's title to a string Intosport-style. */
    public static void set(Activity activity, String title) {
        // create the title
        TitleString title_string = new TitleString(activity, title);

        // set the title
        activity.setTitle(title_string);
    }


    /** Set an Activity's title to a string Intosport-style. */
    public static void set(Activity activity, int res_id) {
        String title = activity.getResources().getString(res_id);
        set(activity, title);
    }

    /** Reset an Activity's title to the way it is now, Intosport-style. */
    public static void set(Activity activity) {
        String title = activity.getTitle().toString();
        set(activity, title);
    }
}
