/*
 * Restyles the TeamSpeak Android client from inside its own process by installing Xposed hooks.
 * Setup is deferred until the application attaches its context and the installed build's version
 * code has been checked. It then builds one TeamSpeakStyle and installs hooks on framework and app
 * classes. Those hooks route inflated layouts, backgrounds, toolbars, settings rows, dialogs,
 * popups, voice buttons and push-to-talk touches into that style. The style object, and the
 * NativeSurfaces and PttLayout taken from it, are the state all hooks share. initZygote has to run
 * before handleLoadPackage so that modulePath is available to LanguagePacks.install.
 */
package dev.aya.teamspeakmodern;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public final class TeamSpeakModule implements IXposedHookLoadPackage, IXposedHookZygoteInit {
    /**
     * Prefixes each log line this class writes.
     */
    static final String VERSION_NAME = "1.0.0";

    /**
     * Written once in initZygote and read later inside the Application.attach hook, where it is
     * passed to LanguagePacks.install.
     */
    private String modulePath;

    /**
     * Xposed calls this once at zygote start, before any package callback, so modulePath is filled
     * before it is needed below.
     */
    @Override public void initZygote(StartupParam startupParam) { modulePath = startupParam.modulePath; }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam pkg) {
        // Both the package and the process name must match, so other apps and the client's
        // secondary processes return here without any hooks.
        if (!Target.PACKAGE.equals(pkg.packageName)
            || !Target.PACKAGE.equals(pkg.processName)) return;

        // Setup waits for Application.attach because the version lookup and the style both need a
        // Context; running after the method ensures the base context is already attached.
        XposedHelpers.findAndHookMethod(Application.class, "attach", Context.class,
            new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                    Context context = (Context) param.args[0];
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(Target.PACKAGE, 0);
                    // getLongVersionCode only exists from API 28; older devices fall back to the
                    // int versionCode field. The result is compared with 333, so for example 334
                    // logs and stops.
                    long versionCode = Build.VERSION.SDK_INT >= 28
                        ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                    // The hooks target obfuscated names of exactly one TeamSpeak build.
                    if (versionCode != Target.VERSION) {
                        XposedBridge.log("TeamSpeak Modern " + VERSION_NAME
                            + ": unsupported TeamSpeak build " + versionCode + " (expected 333)");
                        // On a mismatch nothing is installed, and the client runs unmodified.
                        return;
                    }
                    // Strings are loaded first because the TeamSpeakStyle constructor takes them.
                    ModuleStrings strings = LanguagePacks.install(pkg.classLoader, modulePath);
                    TeamSpeakStyle style = new TeamSpeakStyle(context, strings);
                    // Every hook installed below closes over this single style instance.
                    install(pkg.classLoader, style);
                    ((Application) param.thisObject).registerComponentCallbacks(new ComponentCallbacks() {
                        @Override public void onConfigurationChanged(Configuration newConfig) { style.refresh(); }
                        @Override public void onLowMemory() { }
                    });
                    XposedBridge.log("TeamSpeak Modern " + VERSION_NAME + ": UI hooks loaded for 3.4.9");
                }
            });
    }

    /**
     * Registers all UI hooks in one pass. initSurfaces has to run first because several hooks
     * below use the NativeSurfaces it returns. style.calls is assigned only at the very end, after
     * the other installers.
     */
    private static void install(ClassLoader loader, TeamSpeakStyle style) {
        Class<?> preferenceRow = XposedHelpers.findClass("com.teamspeak.ts3client.settings.j2",
            loader);
        // The one NativeSurfaces instance, shared by the StartGUIFragment hook and
        // hookNativeWindows.
        NativeSurfaces nativeWindows = style.initSurfaces(preferenceRow);
        XposedHelpers.findAndHookMethod(LayoutInflater.class, "inflate",
            int.class, ViewGroup.class, boolean.class,
            new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    int layout = (int) param.args[0];
                    // Only layout ids in the closed range from the chat layout to the main
                    // screen layout are styled. A result that is not a View also returns.
                    if (layout < Target.CHAT || layout > Target.MAIN
                        || !(param.getResult() instanceof View)) return;
                    View root = (View) param.getResult();
                    // With attachToRoot true, inflate returns the parent itself, so the freshly
                    // inflated view is taken as the parent's last child; on an empty parent
                    // getChildAt(-1) yields null, which the next check handles.
                    if ((boolean) param.args[2] && root == param.args[1]) {
                        ViewGroup group = (ViewGroup) root;
                        root = group.getChildAt(group.getChildCount() - 1);
                    }
                    // Checking the resource package keeps an id from another package that happens
                    // to fall in the range from being styled.
                    if (root != null && Target.PACKAGE.equals(
                        root.getResources().getResourcePackageName(layout))) {
                        style.applyLayout(layout, root);
                    }
                }
            });
        // This runs before the framework call. When applyBoundBackground reports that it handled
        // the view, setResult(null) skips the original, so the resource is never applied over the
        // style's background.
        XposedHelpers.findAndHookMethod(View.class, "setBackgroundResource", int.class,
            new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (style.applyBoundBackground((View) param.thisObject, (int) param.args[0])) {
                        param.setResult(null);
                    }
                }
            });

        XposedHelpers.findAndHookMethod(Target.ACTIVITY,
            loader, "onCreate", Bundle.class,
            new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Activity activity = (Activity) param.thisObject;
                    // If the toolbar is missing, the activity gets no window, toolbar or
                    // surface styling. This is the same id that hookToolbar matches.
                    View toolbar = activity.findViewById(Target.TOOLBAR);
                    if (toolbar == null) return;
                    style.applyWindow(activity.getWindow());
                    style.tintToolbar(toolbar);
                    ViewGroup root = activity.findViewById(android.R.id.content);
                    // Each direct child of the content frame becomes a PAGE surface, including any
                    // added before this hook ran.
                    for (int i = 0; i < root.getChildCount(); i++) {
                        nativeWindows.attach(root.getChildAt(i), NativeSurfaces.Surface.PAGE);
                    }
                }
            });
        SettingsBackup.install(loader, style);

        // The push-to-talk layout helper is taken from the same style, so the overlay tracking and
        // the FloatingButton drawing work on one shared object.
        hookSettings(loader, style);
        hookNativeWindows(loader, nativeWindows, style.pttLayout());

        WebTheme.install(style);
        hookToolbar(loader, style);
        hookChannelRowDefaults(loader);
        ChatTools.install(loader);

        // Runs after r4.h.r0 with an r4.w argument. It reads field h0 as the input view, binds
        // ChatTools to it for each non-null argument, and sets a background only when the view has
        // none.
        XposedHelpers.findAndHookMethod("r4.h", loader, "r0",
            "r4.w",
            new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    View input = (View) XposedHelpers.getObjectField(
                        param.thisObject, "h0");
                    if (param.args[0] == null) return;
                    ChatTools.bind(input, param.args[0], style);
                    if (input.getBackground() != null) return;
                    int icon;
                    // The icon is chosen in order: when g is true it is the system message box;
                    // otherwise, when f is true, the outgoing one; when both are false the
                    // incoming one. The boolean returned by applyBoundBackground is ignored here.
                    if ((boolean) XposedHelpers.callMethod(param.args[0], "g")) {
                        icon = Target.SYSTEM_MESSAGE;
                    } else if ((boolean) XposedHelpers.callMethod(param.args[0], "f")) {
                        icon = Target.OUTGOING;
                    } else {
                        icon = Target.INCOMING;
                    }
                    style.applyBoundBackground(input, icon);
                }
            });
        hookClientText(loader, style);
        hookVoiceControls(loader, style);
        hookPttTouch(loader, "com.teamspeak.ts3client.p0", false, style);
        hookPttTouch(loader, "t4.n", true, style);

        // Runs after the broadcast has been handled. It copies field f of the manager object into
        // the overlay drawable's active state and matches the background alpha to it. This only
        // happens when the module's PttButton.Overlay is the image's drawable.
        XposedHelpers.findAndHookMethod("t4.m", loader, "onReceive", Context.class,
            Intent.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Object manager = XposedHelpers.getObjectField(param.thisObject, "a");
                    ImageView image = (ImageView) XposedHelpers.getObjectField(manager, "i");
                    if (!(image.getDrawable() instanceof PttButton.Overlay)) return;
                    PttButton.Overlay drawable = (PttButton.Overlay) image.getDrawable();
                    drawable.setActive(XposedHelpers.getBooleanField(manager, "f"));
                    if (image.getBackground() != null) {
                        image.getBackground().setAlpha(drawable.effectiveAlpha());
                    }
                }
            });
        style.audioProcessing().install(loader);
        // CallControls is stored on the style before install is called on it, so the style already
        // holds the instance when its hooks register.
        style.calls = new CallControls(loader, style);
        style.calls.install();
    }

    /**
     * Runs after settings.h2.j3 and inserts four entries at indexes 0 to 3 of the LinearLayout in
     * field a1, above the rows already there. The top/bottom margins are 12/4, 4/4, 4/4 and 4/12
     * dp, so the block has wider spacing only at its outer edges.
     */
    private static void hookSettings(ClassLoader loader, TeamSpeakStyle style) {
        XposedHelpers.findAndHookMethod(Target.SETTINGS, loader,
            "j3", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    LinearLayout section = (LinearLayout) XposedHelpers.getObjectField(
                        param.thisObject, "a1");
                    Context context = section.getContext();
                    ModuleStrings strings = style.strings();
                    // Summaries and click actions are lambdas, so the text is computed whenever
                    // Entry calls them; the appearance summary reads the configuration current at
                    // that moment, and each click builds a new dialog.
                    addSettingsEntry(section, style, new SettingsDialog.Entry(context,
                        strings.text("appearance.title"),
                        () -> style.appearance().summary(context
                            .getResources().getConfiguration(), strings),
                        () -> new AppearanceDialog(context, style).show()), 0, 12, 4);
                    addSettingsEntry(section, style, new SettingsDialog.Entry(context,
                        strings.text("ptt.title"),
                        () -> PttSettingsDialog.summary(strings, style.pttSettings()),
                        () -> new PttSettingsDialog(context, style).show()), 1, 4, 4);
                    addSettingsEntry(section, style, new SettingsDialog.Entry(context,
                        strings.text("audio.title"),
                        () -> strings.text("audio.summary"),
                        () -> new AudioProcessingDialog(context, style).show()), 2, 4, 4);
                    addSettingsEntry(section, style, new SettingsDialog.Entry(context,
                        strings.text("extras.title"),
                        () -> strings.text("extras.summary"),
                        () -> new ExtrasDialog(context, style).show()), 3, 4, 12);
                }
            });
    }

    /**
     * Adds an entry at full width with wrapped height and dp margins converted through
     * TeamSpeakStyle.dp, then registers it with the style. The inserts use increasing indexes one
     * after another, so the four entries keep their order.
     */
    private static void addSettingsEntry(LinearLayout section, TeamSpeakStyle style,
        SettingsDialog.Entry entry, int index, int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, TeamSpeakStyle.dp(section, topDp),
            0, TeamSpeakStyle.dp(section, bottomDp));
        section.addView(entry, index, params);
        style.addEntry(entry);
    }

    private static void hookNativeWindows(ClassLoader loader, NativeSurfaces nativeWindows,
        PttLayout pttLayout) {
        // Both fragment classes are resolved through the app's class loader because the names
        // exist only there.
        Class<?> fragmentClass = XposedHelpers.findClass("androidx.fragment.app.n", loader);
        Class<?> dialogFragment = XposedHelpers.findClass("androidx.fragment.app.d", loader);
        // Runs after D1. By operator precedence the skip condition reads: a throwable, or (a
        // dialog fragment and Q2 returning non-null). A dialog fragment without a dialog is
        // therefore still styled as a page.
        XposedHelpers.findAndHookMethod(fragmentClass, "D1", LayoutInflater.class,
            ViewGroup.class, Bundle.class,
            new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Object fragment = param.thisObject;
                    // Dialog fragments with a dialog are styled when their dialog is shown.
                    if (param.hasThrowable()
                        || dialogFragment.isInstance(fragment)
                        && XposedHelpers.callMethod(fragment, "Q2") != null) {
                        return;
                    }
                    View root = (View) XposedHelpers.callMethod(fragment, "v0");
                    // The match is on the exact class name, so a subclass of settings.h2 would be
                    // attached as PAGE rather than SETTINGS.
                    boolean settings = fragment.getClass().getName().equals(Target.SETTINGS);
                    nativeWindows.attach(root, settings
                        ? NativeSurfaces.Surface.SETTINGS : NativeSurfaces.Surface.PAGE);
                }
            });

        XposedHelpers.findAndHookMethod(Dialog.class, "show", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Dialog dialog = (Dialog) param.thisObject;
                // Only dialogs that showed without throwing and whose context reports the client's
                // package are attached.
                if (!param.hasThrowable()
                    && Target.PACKAGE.equals(
                        dialog.getContext().getPackageName())) {
                    nativeWindows.attachDialog(dialog);
                }
            }
        });
        // Runs after S1. A dialog fragment whose dialog is already visible is attached here too,
        // which covers dialogs that were shown before this point.
        XposedHelpers.findAndHookMethod(fragmentClass, "S1", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Object fragment = param.thisObject;
                if (!param.hasThrowable() && dialogFragment.isInstance(fragment)) {
                    Dialog dialog = (Dialog) XposedHelpers.callMethod(fragment, "Q2");
                    if (dialog != null && dialog.isShowing()) nativeWindows.attachDialog(dialog);
                }
            }
        });

        // This runs before the popup is shown, so the surface is attached before the window
        // appears. The same hook serves both four-argument show overloads below.
        XC_MethodHook popupHook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                nativeWindows.attachPopup((PopupWindow) param.thisObject);
            }
        };
        XposedHelpers.findAndHookMethod(PopupWindow.class, "showAsDropDown", View.class,
            int.class, int.class, int.class, popupHook);
        XposedHelpers.findAndHookMethod(PopupWindow.class, "showAtLocation", View.class,
            int.class, int.class, int.class, popupHook);

        // Runs after the t4.o constructor. It reads fields i, h and j as the overlay's image,
        // window manager and layout params, and hands all three to PttLayout before attaching the
        // image as the PTT_OVERLAY surface.
        XposedHelpers.findAndHookConstructor("t4.o", loader, Context.class,
            XposedHelpers.findClass("u4.w", loader), SharedPreferences.class,
            new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Object manager = param.thisObject;
                    ImageView image = (ImageView) XposedHelpers.getObjectField(
                        manager, "i");
                    WindowManager windowManager = (WindowManager)
                        XposedHelpers.getObjectField(manager, "h");
                    WindowManager.LayoutParams layout =
                        (WindowManager.LayoutParams)
                        XposedHelpers.getObjectField(manager, "j");
                    pttLayout.trackOverlay(image, windowManager, layout);
                    nativeWindows.attach(image, NativeSurfaces.Surface.PTT_OVERLAY);
                }
            });
    }

    /**
     * The navigation icon hook applies to every AppCompat Toolbar in the process, but only the one
     * with the toolbar's id gets the drawable it was given tinted.
     */
    private static void hookToolbar(ClassLoader loader, TeamSpeakStyle style) {
        XC_MethodHook tint = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                if (((View) param.thisObject).getId() == Target.TOOLBAR) {
                    style.tintToolbarIcon((Drawable) param.args[0]);
                }
            }
        };
        XposedHelpers.findAndHookMethod("androidx.appcompat.widget.Toolbar",
            loader, "setNavigationIcon", Drawable.class, tint);

        XposedHelpers.findAndHookMethod("e5.o", loader, "b",
            Menu.class, int.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // ChannelNavigator is installed only when the int argument equals 2. The icon
                    // of menu item 10001 is tinted whenever that item exists, whatever the
                    // argument.
                    if ((int) param.args[1] == 2) {
                        ChannelNavigator.install((Menu) param.args[0], style);
                    }
                    MenuItem audio = ((Menu) param.args[0]).findItem(10001);
                    if (audio != null) style.tintToolbarIcon(audio.getIcon());
                }
            });
    }

    private static void hookClientText(ClassLoader loader, TeamSpeakStyle style) {
        // Runs after v4.l.r0. It reads field r as a View and field e0 as a ColorStateList, and
        // passes both to updateBoundClient.
        XposedHelpers.findAndHookMethod("v4.l", loader, "r0",
            XposedHelpers.findClass("u4.b", loader), XposedHelpers.findClass("u4.j", loader),
            new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Object listener = param.thisObject;
                    View container = (View) XposedHelpers.getObjectField(listener, "r");
                    ColorStateList text = (ColorStateList)
                        XposedHelpers.getObjectField(listener, "e0");
                    style.updateBoundClient(container, text);
                }
            });
    }

    /**
     * Both hooks apply the same numbers, 36 for client_height and 40 for channel_height, and must
     * be kept matching.
     */
    private static void hookChannelRowDefaults(ClassLoader loader) {
        XposedHelpers.findAndHookMethod("com.teamspeak.ts3client.settings.o0",
            loader, "i3", String.class, String.class, int.class,
            int.class, int.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    // Before i3 runs, the third argument is replaced when the second argument is
                    // one of the two height keys; other keys pass through unchanged.
                    if ("client_height".equals(param.args[1])) param.args[2] = 36;
                    if ("channel_height".equals(param.args[1])) param.args[2] = 40;
                }
            });

        XposedHelpers.findAndHookConstructor("v4.u", loader,
            XposedHelpers.findClass("u4.w", loader), XposedHelpers.findClass("v4.c", loader),
            new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    Object bridge = param.thisObject;
                    SharedPreferences preferences =
                        (SharedPreferences) XposedHelpers.getObjectField(
                        bridge, "h");
                    // After the v4.u constructor, fields o and p are overwritten only when the
                    // preferences in field h lack the key, so any stored height is kept.
                    if (!preferences.contains("client_height")) {
                        XposedHelpers.setIntField(bridge, "o", 36);
                    }
                    if (!preferences.contains("channel_height")) {
                        XposedHelpers.setIntField(bridge, "p", 40);
                    }
                }
            });
    }

    private static void hookVoiceControls(ClassLoader loader, TeamSpeakStyle style) {
        Class<?> button = XposedHelpers.findClass(
            Target.FLOATING_BUTTON, loader);

        // After setDrawable or setBitmap, the bitmap then in field v is remembered for that
        // button. This also happens when the field is null.
        XC_MethodHook iconHook = new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                View surface = (View) param.thisObject;
                Bitmap raw = (Bitmap) XposedHelpers.getObjectField(surface, "v");
                style.pttLayout().rememberIcon(surface, raw);
            }
        };
        XposedHelpers.findAndHookMethod(button, "setDrawable",
            Drawable.class, iconHook);
        XposedHelpers.findAndHookMethod(button, "setBitmap", Bitmap.class, iconHook);

        XposedHelpers.findAndHookMethod(button, "onDraw", Canvas.class,
            new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    View surface = (View) param.thisObject;
                    // This runs before onDraw. Field x is read as the push-to-talk mode flag, and
                    // the push-to-talk button is active only while the style records it as
                    // pressed.
                    boolean inPushToTalkMode = XposedHelpers.getBooleanField(surface, "x");
                    boolean pushToTalkButton = surface.getId() == Target.PTT;
                    boolean capturing = pushToTalkButton && style.isPttPressed(surface);
                    // The original drawing is skipped only for the push-to-talk button when x is
                    // false and drawConfiguredPtt reports that it drew.
                    if (pushToTalkButton && !inPushToTalkMode
                        && style.drawConfiguredPtt(surface, (Canvas)
                            param.args[0], capturing)) {
                        param.setResult(null);
                        return;
                    }
                    Paint fill = (Paint)
                        XposedHelpers.getObjectField(surface, "r");
                    Paint path = (Paint)
                        XposedHelpers.getObjectField(surface, "w");
                    Paint icon = (Paint)
                        XposedHelpers.getObjectField(surface, "s");
                    // Other buttons count as active when pressed or when the fill paint already
                    // has color 0xff111111.
                    boolean active = pushToTalkButton ? capturing
                        : surface.isPressed() || fill.getColor() == 0xff111111;
                    style.applyVoiceControl(fill, path, icon, active, inPushToTalkMode);
                }

                // Xposed still runs this after hook when the before hook skipped onDraw, so the
                // call state is drawn on the push-to-talk button in both paths.
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    View surface = (View) param.thisObject;
                    if (surface.getId() == Target.PTT) {
                        style.drawCallState((Canvas) param.args[0],
                            surface.getWidth(), surface.getHeight());
                    }
                }
            });
    }

    /**
     * Hooks onTouch of the given class; overlay selects the behaviour for the floating overlay
     * (t4.n) instead of the in-app button handler.
     */
    private static void hookPttTouch(ClassLoader loader, String className,
        boolean overlay, TeamSpeakStyle style) {
        XposedHelpers.findAndHookMethod(className, loader, "onTouch",
            View.class, MotionEvent.class, new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    MotionEvent event = (MotionEvent) param.args[1];
                    // With lock_overlay set, each press-down on the overlay sets long field d of
                    // object A to 0 before the app handles the event.
                    if (overlay && event.getActionMasked() == MotionEvent.ACTION_DOWN
                        && style.preferences().getBoolean("lock_overlay", false)) {
                        XposedHelpers.setLongField(XposedHelpers.getObjectField(
                            param.thisObject, "A"), "d", 0L);
                    }
                    if (event.getActionMasked() != MotionEvent.ACTION_CANCEL) return;
                    boolean rewrite;
                    if (overlay) {
                        Object manager = XposedHelpers.getObjectField(param.thisObject, "A");
                        // For the overlay, a cancel is only rewritten when manager field f or
                        // field e is true. A cancel on the in-app handler is always rewritten.
                        rewrite = XposedHelpers.getBooleanField(manager, "f")
                            || XposedHelpers.getBooleanField(manager, "e");
                    } else {
                        rewrite = true;
                    }
                    if (!rewrite) return;
                    // Hand a cancel to the app as a release so talking stops; the original is restored afterwards.
                    MotionEvent release = MotionEvent.obtain(event);
                    release.setAction(MotionEvent.ACTION_UP);
                    // The original event is kept in this call's extras so that the after hook can
                    // put it back.
                    param.setObjectExtra(PTT_CANCEL_EVENT, event);
                    param.args[1] = release;
                }

                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // The action is read from the event the app actually received. For example, a
                    // CANCEL rewritten as UP is handled below as UP, after the copy is recycled
                    // and the original is put back in the arguments.
                    MotionEvent sent = (MotionEvent) param.args[1];
                    int action = sent.getActionMasked();
                    MotionEvent original = (MotionEvent) param.getObjectExtra(PTT_CANCEL_EVENT);
                    if (original != null) {
                        param.args[1] = original;
                        sent.recycle();
                    }
                    // A throwing handler, and any action other than DOWN, UP or CANCEL such as
                    // MOVE, leaves the style untouched.
                    if (param.hasThrowable()
                        || action != MotionEvent.ACTION_DOWN
                        && action != MotionEvent.ACTION_UP
                        && action != MotionEvent.ACTION_CANCEL) return;
                    View surface = (View) param.args[0];
                    if (!overlay) {
                        // On the in-app handler only the push-to-talk view is tracked. DOWN marks
                        // it pressed, and UP or CANCEL clear it, which drives the capturing state
                        // used in onDraw.
                        if (surface.getId() == Target.PTT) {
                            style.setPttPressed(surface,
                                action == MotionEvent.ACTION_DOWN);
                        }
                        return;
                    }
                    ImageView image = (ImageView) surface;
                    if (!(image.getDrawable() instanceof PttButton.Overlay)) return;
                    Object manager = XposedHelpers.getObjectField(param.thisObject, "A");
                    boolean active = XposedHelpers.getBooleanField(manager, "f");
                    PttButton.Overlay drawable =
                        (PttButton.Overlay) image.getDrawable();
                    // The drawable follows manager field f after the app has handled the touch.
                    // Haptic feedback fires only when setActive reports a change and the setting
                    // is on.
                    boolean toggled = drawable.setActive(active);
                    if (image.getBackground() != null) {
                        image.getBackground().setAlpha(drawable.effectiveAlpha());
                    }
                    if (toggled && style.pttSettings().hapticFeedback) {
                        TeamSpeakStyle.performPttHaptic(image, active);
                    }
                }
            });
    }

    /**
     * Extras key shared by both halves of the onTouch hook. Because extras are stored per call,
     * concurrent touches cannot see each other's saved event.
     */
    private static final String PTT_CANCEL_EVENT = "teamspeakModernPttCancelEvent";
}
