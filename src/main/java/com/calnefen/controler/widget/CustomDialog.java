/*
 * Builds a CustomDialog from dialog_normal_layout with the R.style.Dialog theme. The Builder's
 * setters only store texts and listeners; create shows or hides the title, buttons and message
 * depending on which were set. Each call to create makes a new dialog, which the caller must then
 * show.
 */
package com.calnefen.controler.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calnefen.controler.R;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {

        /**
         * A null text hides its button, or leaves the title or message as the layout has it; a
         * null listener leaves the button with no click handler.
         */
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener singleListener;
        private String title;
        private String message;
        private CharSequence messageText;
        private String positiveText;
        private String negativeText;
        private String singleText;

        /**
         * -1 means the message keeps the layout's gravity; a set value applies only to a String
         * message.
         */
        private int gravity = -1;
        private boolean singleButtonMode = false;//是否只有一个按钮
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Overload resolution sends String arguments to the String version; a CharSequence message
         * is applied after the String one in create, so it wins when both are set.
         */
        public Builder setMessage(CharSequence message) {
            this.messageText = message;
            return this;
        }

        public Builder setMessage(int message) {
            // The resource text is cast to String, so these int setters need plain, unstyled
            // string resources.
            this.message = (String) context.getText(message);
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Takes effect only when setSingleButton has also given a text.
         */
        public Builder setSingleButtonMode(boolean mode) {
            singleButtonMode = mode;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveButtonText);
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveText = positiveButtonText;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeText = (String) context.getText(negativeButtonText);

            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeText = negativeButtonText;
            this.negativeListener = listener;
            return this;
        }

        public Builder setSingleButton(int textId, DialogInterface.OnClickListener listener) {
            singleText = (String) context.getText(textId);
            singleListener = listener;
            return this;
        }

        public CustomDialog create() {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_normal_layout, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            if (title != null) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
                layout.findViewById(R.id.title).setVisibility(View.VISIBLE);
            }

            // set the confirm button
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveText);
                // Clicks only call the listener with this dialog; dismissing is left to the
                // listener.
                if (positiveListener != null) {
                    layout.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }
            // set the cancel button
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }

            // Single mode hides the two-button row and shows one button whose listener also
            // receives BUTTON_POSITIVE, so callers can't tell it apart from the positive button by
            // that value.
            if (singleButtonMode && singleText != null) {
                layout.findViewById(R.id.btn_layout).setVisibility(View.GONE);
                layout.findViewById(R.id.single_btn_layout).setVisibility(View.VISIBLE);
                ((Button) layout.findViewById(R.id.single_btn)).setText(singleText);
                if (singleListener != null) {
                    layout.findViewById(R.id.single_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            singleListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            }

            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
                if (gravity != -1) {
                    ((TextView) layout.findViewById(R.id.message)).setGravity(gravity);
                }
            }
            // Applied after the String message, so it replaces that text while any gravity already
            // set stays.
            if (messageText != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(messageText);
            }

            // The dialog is returned unshown; the caller decides when to show it.
            dialog.setContentView(layout);

            return dialog;

        }

    }
}
