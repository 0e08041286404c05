/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.teamspeak.ts3client.Hooked;

public class Toolbar extends android.widget.Toolbar {
    public Toolbar(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    public void setNavigationIcon(Drawable icon) {
        if (Hooked.call(this, "setNavigationIcon", icon) != Hooked.ORIGINAL) return;
        super.setNavigationIcon(icon);
    }
}
