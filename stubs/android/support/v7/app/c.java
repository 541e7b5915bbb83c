/*
 * Stand-in for the support library's alert dialog under the obfuscated name that the app calls
 * (no published library holds it). It is the framework's AlertDialog, and its builder c.a keeps
 * only the calls the app makes: a() no title, a(View) content, a(OnClickListener) positive
 * button, b(OnClickListener) negative button, a(OnCancelListener), b(CharSequence) message and
 * b() create.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    public static class a {
        private final Context context;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positive;
        private DialogInterface.OnClickListener negative;
        private DialogInterface.OnCancelListener cancel;

        public a(Context context) {
            this.context = context;
        }

        /** No title. */
        public a a() {
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            this.positive = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            this.cancel = listener;
            return this;
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            this.negative = listener;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positive != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
            }
            if (negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
            }
            dialog.setOnCancelListener(cancel);
            return dialog;
        }
    }
}
