/*
 * Demonstrates the update API. Creating the activity starts an automatic check with the default
 * confirmer. A click starts a manual check with a confirmer that swaps in MyDialog for the confirm
 * dialog. Stopping the activity stops the upgrade.
 */
package com.ralsadex.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ralsadex.update.base.NewVersionInfo;
import com.ralsadex.update.base.UpdateManager;
import com.ralsadex.update.dialog.CustomDialog;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UpdateManager.getInstance(this).startUpgrade(this, UpdateManager.ACTION_AUTO);
    }

    @Override
    public void onClick(View v) {
        // Only the confirm dialog is replaced; the other three overrides return the base result,
        // null, so the default loading, error and latest dialogs are still used.
        DialogUpdateConfirmer uc = new DialogUpdateConfirmer(){

            @Override
            public CustomDialog getCustomDialog(
                    NewVersionInfo newVersionInfo, Context context,
                    DialogInterface.OnClickListener listener) {
                // The base class never calls show on a custom dialog, so it is shown here before
                // being returned. MyDialog must report its buttons through the listener for the
                // confirm result to change.
                CustomDialog dlg = new MyDialog(context, listener);
                if (dlg != null && !dlg.isShowing() && context != null) {
                    dlg.show();
                }
                return dlg;
            }

            @Override
            protected Dialog getCustomLoadingDialog(Context host) {
                return super.getCustomLoadingDialog(host);
            }

            @Override
            protected Dialog getCustomTipDialog(Context host, String dlgMes) {
                return super.getCustomTipDialog(host, dlgMes);
            }

            @Override
            protected Dialog getCustomLatestDialog(Context host) {
                return super.getCustomLatestDialog(host);
            }
            
        };
        
        UpdateManager.getInstance(this).setUpdateConfirmer(uc);
        UpdateManager.getInstance(this).startUpgrade(this, UpdateManager.ACTION_MANUAL);
    }

    @Override
    protected void onStop() {
        UpdateManager.getInstance(this).stopUpgrade();
        super.onStop();
    }

}
