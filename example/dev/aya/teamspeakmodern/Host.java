/*
 * Plays the Xposed framework's part under Robolectric: reads assets/xposed_init from the built
 * module archive, creates the class named there and calls it as the framework does, then attaches
 * the client stand-in's application so that the module's setup runs.
 */
package dev.aya.teamspeakmodern;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.teamspeak.ts3client.Ts3Application;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public final class Host {
    public static final String CLIENT = "com.teamspeak.ts3client";

    private Host() {
    }

    /** A fresh framework: every earlier hook is dropped, then the module is loaded for the package. */
    public static void load(String packageName, String processName) throws Throwable {
        String archive = System.getProperty("module.archive");
        String entry;
        try (ZipFile zip = new ZipFile(archive)) {
            entry = new String(zip.getInputStream(zip.getEntry("assets/xposed_init")).readAllBytes(),
                StandardCharsets.UTF_8).trim();
        }
        XposedBridge.unhookAll();
        Object module = XposedHelpers.newInstance(Class.forName(entry));
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = archive;
        ((IXposedHookZygoteInit) module).initZygote(startup);
        XC_LoadPackage.LoadPackageParam load = new XC_LoadPackage.LoadPackageParam();
        load.packageName = packageName;
        load.processName = processName;
        load.classLoader = Host.class.getClassLoader();
        ((IXposedHookLoadPackage) module).handleLoadPackage(load);
    }

    /** Application.attach of the client, through the framework so that its hook runs. */
    public static Application attach() {
        Application application = new Ts3Application();
        XposedHelpers.callMethod(application, "attach", RuntimeEnvironment.getApplication().getBaseContext());
        return application;
    }

    /** The texts of the views shown through the context's window manager, such as the floating speakers. */
    public static String windowTexts(Context context) {
        StringBuilder out = new StringBuilder();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class))).getViews())
            if (view instanceof TextView) out.append(((TextView) view).getText());
        return out.toString();
    }

    /** The network strip's text, the first child above the connection view's channel list. */
    public static String stripText(View connection) {
        View list = connection.findViewById(com.teamspeak.ts3client.R.id.connection_list);
        return ((TextView) ((ViewGroup) list.getParent()).getChildAt(0)).getText().toString();
    }

    /** Lays a view out at the given width and at most the given height, and draws it to target/host/name.png. */
    public static void png(View view, String name, int width, int height) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
            Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/host", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
