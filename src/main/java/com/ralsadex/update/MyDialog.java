/*
 * Fills the shared confirm layout with the update title and tip and routes both buttons to
 * onClick, which maps the second button to the update action and every other click to cancelling.
 */
package com.ralsadex.update;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.update.dialog.CustomDialog;

/**
 * The demo's own confirm dialog: "update now" and "not now".
 */
public class MyDialog extends CustomDialog {

    public MyDialog(Context context, OnClickListener listener) {
        super(context, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which otherwise return null.
        setContentView(R.layout.dialog_alert_custom);
        ((TextView) findViewById(R.id.dialog_title_text)).setText(R.string.update_available);
        ((TextView) findViewById(R.id.dialog_content_message)).setText(R.string.update_notify_tip);
        findViewById(R.id.dialog_button1).setOnClickListener(this);
        findViewById(R.id.dialog_button2).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_button2) {
            excuteUpdateEvent();
        } else {
            cancelUpdateEvent();
        }
    }
}
