// Stand-in for the shrunk support library's AlertDialog under the short names that the app's code
// calls (c, its builder c.a and the builder's parameters c.b). It hands on to the real
// android.support.v7.app.AlertDialog.Builder.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {
        public final b a;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            a = new b(context);
        }

        // the message
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        // the OK button
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        // creates the dialog
        public Dialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a).setTitle(a.f).setMessage(message)
                    .setView(view).setOnCancelListener(cancelListener);
            if (null != positiveListener) {
                builder.setPositiveButton(android.R.string.ok, positiveListener);
            }
            if (null != a.k) {
                builder.setNegativeButton(a.k, a.l);
            }
            return builder.create();
        }
    }

    // the builder's parameters: a the context, f the title, k and l the negative button's text and listener
    public static class b {
        public final Context a;
        public CharSequence f;
        public CharSequence k;
        public DialogInterface.OnClickListener l;

        b(Context context) {
            a = context;
        }
    }
}
