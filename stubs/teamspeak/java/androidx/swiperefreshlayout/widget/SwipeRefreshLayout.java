/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Pull-to-refresh container; keeps the colours its spinner would draw with. */
public class SwipeRefreshLayout extends FrameLayout {
    public int progressBackground;
    public int[] colorScheme = new int[0];

    public SwipeRefreshLayout(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public void setProgressBackgroundColorSchemeColor(int color) { progressBackground = color; }

    public void setColorSchemeColors(int... colors) { colorScheme = colors; }
}
