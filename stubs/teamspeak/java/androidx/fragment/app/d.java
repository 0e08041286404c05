/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package androidx.fragment.app;

import android.app.Dialog;

import de.robv.android.xposed.XposedHelpers;

/** A dialog fragment: starting it shows the dialog it was given, through the framework's Dialog.show. */
public class d extends n {
    private final Dialog dialog;

    public d(Dialog dialog) { this.dialog = dialog; }

    public Dialog Q2() { return dialog; }

    @Override
    protected void onStarted() {
        if (dialog != null) XposedHelpers.callMethod(dialog, "show");
    }
}
