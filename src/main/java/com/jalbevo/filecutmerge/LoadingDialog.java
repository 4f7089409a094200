/*
 * Holds one shared progress dialog for the whole app through a single static instance. show
 * dismisses the dialog it already holds before building a new one on the given context, so at most
 * one is open from here; dismiss does nothing when none is held.
 */
package com.jalbevo.filecutmerge;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {
    private static LoadingDialog instance=new LoadingDialog();
    private ProgressDialog dialog;
    public static LoadingDialog getInstance() {
        return instance;
    }
    private LoadingDialog(){
    }
    public void show(Context context,String msg){
        show(context,msg,true);
    }
    public void show(Context context,String msg,boolean cancelable){
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setCancelable(cancelable);
        dialog.setMessage(msg);
        dialog.show();
    }
    public void dismiss(){
        if (dialog!=null){
            dialog.dismiss();
            dialog=null;
        }
    }
}
