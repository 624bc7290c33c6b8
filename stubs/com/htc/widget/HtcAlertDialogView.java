/*
 * Stand-in for the dialog view of the phone's own widget library, which no registry serves.
 * A vertical LinearLayout: create() puts the title, the message and the Yes and No buttons
 * that HtcBuletoothConfirm sets on screen.
 */
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcAlertDialogView extends LinearLayout {

    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mPositiveButton;
    private final Button mNegativeButton;

    public HtcAlertDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTitle = new TextView(context);
        mTitle.setTextSize(20);
        mMessage = new TextView(context);
        mPositiveButton = new Button(context);
        mNegativeButton = new Button(context);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
    }

    public void setPositiveButton(int textId, View.OnClickListener listener) {
        mPositiveButton.setText(textId);
        mPositiveButton.setOnClickListener(listener);
    }

    public void setNegativeButton(int textId, View.OnClickListener listener) {
        mNegativeButton.setText(textId);
        mNegativeButton.setOnClickListener(listener);
    }

    public void create() {
        addView(mTitle);
        addView(mMessage);
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.addView(mPositiveButton);
        buttons.addView(mNegativeButton);
        addView(buttons);
    }
}
