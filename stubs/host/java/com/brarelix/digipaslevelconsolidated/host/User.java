/*
 * Host side: what a new user does with the phone, through the app's own screens: from the launcher to the login,
 * then the sign-up form, its caution dialog, and the scan screen.
 */
package com.brarelix.digipaslevelconsolidated.host;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.brarelix.digipaslevelconsolidated.R;

import org.robolectric.shadows.ShadowDialog;

public final class User {
    private User() {
    }

    /** Signs up with a new account from the app's start and returns the scan screen it leads to. */
    public static Activity signsUp(String email, String password) throws Exception {
        Activity first = Phone.launch();
        tap(first, "btn_start");
        Activity login = Phone.follow(first);
        tap(login, "btn_signup");
        Activity register = Phone.follow(login);
        type(register, R.id.register_email, email);
        type(register, R.id.register_password, password);
        type(register, R.id.register_cpassword, password);
        tap(register, "btn_register");
        Phone.frames(500);
        confirm(ShadowDialog.getLatestDialog());
        return Phone.follow(register);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view whose android:onClick names this handler. */
    public static void tap(Activity activity, String onClick) {
        View v = withOnClick(activity.getWindow().getDecorView(), onClick);
        if (v == null) throw new IllegalStateException("No view of " + activity.getClass().getSimpleName() + " calls " + onClick);
        v.performClick();
        Phone.frames(50);
    }

    /** Presses a SweetAlert dialog's confirm button. */
    public static void confirm(Dialog dialog) {
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        Phone.frames(500);
    }

    private static View withOnClick(View v, String onClick) {
        if (v.hasOnClickListeners() && onClick.equals(handlerOf(v))) return v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withOnClick(g.getChildAt(i), onClick);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String handlerOf(View v) {
        try {
            java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object li = info.get(v);
            java.lang.reflect.Field click = li.getClass().getDeclaredField("mOnClickListener");
            click.setAccessible(true);
            Object listener = click.get(li);
            java.lang.reflect.Field name = listener.getClass().getDeclaredField("mMethodName");
            name.setAccessible(true);
            return (String) name.get(listener);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
