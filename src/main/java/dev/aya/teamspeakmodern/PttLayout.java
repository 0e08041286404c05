/*
 * Applies the saved size percentages to the bookmark and connection-panel buttons. It also lifts
 * the floating push-to-talk button above the bar whenever it would cover the talk or away button,
 * and resizes the floating overlay window. Every map is weakly keyed by its view, so entries
 * disappear along with those views. Layout listeners are attached once per panel and reposition
 * the floating button after each layout change.
 */
package dev.aya.teamspeakmodern;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import de.robv.android.xposed.XposedHelpers;

import java.util.Map;
import java.util.WeakHashMap;

/** Owns the bottom-bar and draggable-overlay sizing policies for push-to-talk controls. */
final class PttLayout {
  private final Map<View, Boolean> observedConnections = new WeakHashMap<>();
  private final Map<View, Bitmap> stockIcons = new WeakHashMap<>();
  private final Map<ImageView, FloatingWindow> floatingWindows = new WeakHashMap<>();

  void rememberIcon(View view, Bitmap icon) {
    stockIcons.put(view, icon);
  }

  void applyBookmarks(View panel, int percent) {
    // Bookmark buttons are 48dp scaled by the percent; at 125%, that is 60dp.
    int size = PttSettings.scale(TeamSpeakStyle.dp(panel, 48), percent);
    resize(panel.findViewById(R.id.btn_bookmark_add), size);
    resize(panel.findViewById(R.id.btn_bookmark_remove), size);
  }

  void applyConnection(View panel, PttSettings settings) {
    View container = panel.findViewById(R.id.button_PTT);
    View overlay = panel.findViewById(R.id.floatingButton_PTT);
    View alwaysTalk = panel.findViewById(R.id.menu_activity);
    View talk = panel.findViewById(R.id.talk_mode);
    View away = panel.findViewById(R.id.away_mode);
    View record = panel.findViewById(R.id.menu_notification);
    int button = PttSettings.scale(TeamSpeakStyle.dp(panel, 48), settings.barSize);

    // Keep four buttons within the screen width minus a 32dp margin.
    int width = panel.getResources().getConfiguration().screenWidthDp;
    if (width > 32) {
      int available = TeamSpeakStyle.dp(panel, width - 32) / 4;
      // At screenWidthDp 360, each button may be at most (360-32)dp / 4 = 82dp; the size never
      // drops below 2 px.
      button = Math.max(2, Math.min(button, available));
    }

    resize(alwaysTalk, button);
    resize(talk, button);
    resize(away, button);
    resize(record, button);
    resize(overlay, PttSettings.scale(TeamSpeakStyle.dp(panel, 85), settings.floatingSize));
    // put returns null only the first time a panel is seen, so the listeners are added once. They
    // keep the views found on that first call.
    if (observedConnections.put(panel, Boolean.TRUE) == null) {
      View.OnLayoutChangeListener reposition =
          (layoutView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
              placeFloatingButton(container, talk, away, overlay);
      container.addOnLayoutChangeListener(reposition);
      talk.addOnLayoutChangeListener(reposition);
      away.addOnLayoutChangeListener(reposition);
      overlay.addOnLayoutChangeListener(reposition);
    }
    placeFloatingButton(container, talk, away, overlay);
  }

  private void resize(View actionButton, int pixels) {
    ViewGroup.LayoutParams params = actionButton.getLayoutParams();
    // The stock icon and layout params change only when the size differs, but the button is
    // repainted on every call.
    if (params.width != pixels || params.height != pixels) {
      Bitmap icon = stockIcons.get(actionButton);
      // Restore the remembered stock icon before resizing.
      if (icon != null) XposedHelpers.setObjectField(actionButton, "v", icon);
      params.width = pixels;
      params.height = pixels;
      actionButton.setLayoutParams(params);
    }
    actionButton.invalidate();
  }

  // Lift the floating button above the bar when it would overlap the talk or away button.
  private static void placeFloatingButton(
      View container, View talk, View away, View floating) {
    int y = 0;
    // Before the views are measured, y stays 0, which also clears any earlier lift.
    if (container.getWidth() > 0 && floating.getWidth() > 0) {
      // Finds the leftmost and rightmost of talk and away. The floating button overlaps if it
      // reaches past either inner edge of the gap between them.
      View first = talk.getLeft() < away.getLeft() ? talk : away;
      View second = first == talk ? away : talk;
      View panel = (View) container.getParent();
      // The panel and container left offsets place the talk and away edges where they can be
      // compared with the floating button's left and right.
      int offset = panel.getLeft() + container.getLeft();
      int firstRight = offset + first.getRight();
      int secondLeft = offset + second.getLeft();
      boolean overlaps = floating.getLeft() < firstRight || floating.getRight() > secondLeft;
      // Lifts the floating bottom to 4dp above the bar's top. For a bar top at 500 and a floating
      // bottom at 520, y = -20 - 4dp. min with 0 means it only ever moves up.
      if (overlaps)
        y =
            Math.min(
                0,
                panel.getTop()
                    + container.getTop()
                    - floating.getBottom()
                    - TeamSpeakStyle.dp(floating, 4));
    }
    // Skips setting an unchanged value.
    if (floating.getTranslationY() != y) floating.setTranslationY(y);
  }

  void trackOverlay(ImageView overlay, WindowManager manager, WindowManager.LayoutParams params) {
    floatingWindows.put(overlay, new FloatingWindow(manager, params));
  }

  void resizeOverlay(ImageView overlay, int percent) {
    FloatingWindow window = floatingWindows.get(overlay);
    if (window == null || overlay.getDrawable() == null) return;
    // At the default size, the window's original dimensions are restored exactly; otherwise the
    // drawable's intrinsic size is scaled, at least 1 px. An intrinsic 120 at 60% gives 72.
    int width =
        percent == PttSettings.DEFAULT_SIZE
            ? window.originalWidth
            : Math.max(1, PttSettings.scale(overlay.getDrawable().getIntrinsicWidth(), percent));
    int height =
        percent == PttSettings.DEFAULT_SIZE
            ? window.originalHeight
            : Math.max(1, PttSettings.scale(overlay.getDrawable().getIntrinsicHeight(), percent));
    if (width == window.params.width && height == window.params.height) return;
    window.params.width = width;
    window.params.height = height;
    // A detached overlay only has its params updated; they take effect when it is added to a
    // window.
    if (overlay.isAttachedToWindow()) window.manager.updateViewLayout(overlay, window.params);
  }

  /**
   * Records the window's size at tracking time, so the default size can return to it. The params
   * object is the same one passed in, and changes to it are made in place.
   */
  private static final class FloatingWindow {
    final WindowManager manager;
    final WindowManager.LayoutParams params;
    final int originalWidth;
    final int originalHeight;

    FloatingWindow(WindowManager manager, WindowManager.LayoutParams params) {
      this.manager = manager;
      this.params = params;
      originalWidth = params.width;
      originalHeight = params.height;
    }
  }
}
