/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.customs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.teamspeak.ts3client.Hooked;
import com.teamspeak.ts3client.R;

/** A round bar button: fill r, ring w and icon s, the icon bitmap v, push-to-talk mode x. */
public class FloatingButton extends View {
    public Bitmap v;
    public boolean x;
    public final Paint r = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint s = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint w = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FloatingButton(Context context, AttributeSet attributes) {
        super(context, attributes);
        r.setColor(0xFF3A3A3A);
        r.setShadowLayer(4, 0, 2, 0x66000000);
        w.setStyle(Paint.Style.STROKE);
        w.setStrokeWidth(3);
        w.setColor(0xFF6A6A6A);
        w.setShadowLayer(4, 0, 2, 0x66000000);
        setDrawable(context.getDrawable(R.drawable.ic_talk));
    }

    public void setDrawable(Drawable drawable) {
        if (Hooked.call(this, "setDrawable", drawable) != Hooked.ORIGINAL) return;
        v = ((BitmapDrawable) drawable).getBitmap();
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        if (Hooked.call(this, "setBitmap", bitmap) != Hooked.ORIGINAL) return;
        v = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Hooked.call(this, "onDraw", canvas) != Hooked.ORIGINAL) return;
        float radius = Math.min(getWidth(), getHeight()) / 2f - 4;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, r);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, w);
        if (v != null) {
            float icon = radius / 2;
            canvas.drawBitmap(v, null, new RectF(getWidth() / 2f - icon, getHeight() / 2f - icon,
                getWidth() / 2f + icon, getHeight() / 2f + icon), s);
        }
    }
}
