/*
 * Stand-in for the support library's AlertDialog, which no registry reachable here serves. Its
 * Builder is the framework's AlertDialog.Builder, so the dialogs it shows are framework dialogs.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    /**
     * Unlike the support library's Builder, create() and show() here give an
     * android.app.AlertDialog, not android.support.v7.app.AlertDialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
