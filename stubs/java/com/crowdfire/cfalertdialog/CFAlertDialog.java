// Stand-in for the CFAlertDialog library (not served by a registry): its Builder shows a plain
// AlertDialog with the title, the message and the choices.
package com.crowdfire.cfalertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class CFAlertDialog {
    public enum CFAlertStyle { ALERT }

    public static class Builder {
        private final Context context;
        private String title = "", message = "";
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The style is ignored here; the library's builder uses it to choose how the dialog looks.
         */
        public Builder setDialogStyle(CFAlertStyle style) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemListener = listener;
            return this;
        }

        /** An AlertDialog shows either a message or a list, so the message goes under the title. */
        public AlertDialog show() {
            TextView head = new TextView(context);
            head.setPadding(48, 32, 48, 16);
            head.setText(title + "\n" + message);
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setCustomTitle(head);
            if (items != null) builder.setItems(items, itemListener);
            return builder.show();
        }
    }
}
