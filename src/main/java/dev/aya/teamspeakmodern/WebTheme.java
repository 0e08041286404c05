/*
 * Makes the client's web content (the HTML it hands to WebView.loadDataWithBaseURL, such as
 * channel descriptions and licence pages) follow the palette. The hook puts a style element in
 * front of the page and keeps the page as the client gave it, so refresh can load it again with a
 * new palette. A page that already starts with the module's style has that style replaced, not
 * doubled.
 */
package dev.aya.teamspeakmodern;

import android.webkit.WebView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.Map;
import java.util.WeakHashMap;

final class WebTheme {
    private static final String START = "<style id=\"teamspeak-modern\">";
    private static final String END = "</style>";
    /** Each web view's last load: base URL, the client's own HTML, MIME type, encoding, history. */
    private static final Map<WebView, Object[]> pages = new WeakHashMap<>();

    private WebTheme() {
    }

    static void install(TeamSpeakStyle style) {
        XposedHelpers.findAndHookMethod(WebView.class, "loadDataWithBaseURL", String.class,
                String.class, String.class, String.class, String.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        Object[] page = param.args.clone();
                        page[1] = original((String) page[1]);
                        pages.put((WebView) param.thisObject, page);
                        param.args[1] = themed((String) page[1], style.palette());
                        ((WebView) param.thisObject).setBackgroundColor(style.palette().background);
                    }
                });
    }

    static void refresh(ThemePalette palette) {
        for (Map.Entry<WebView, Object[]> entry : pages.entrySet()) {
            WebView view = entry.getKey();
            if (view == null) continue;
            Object[] page = entry.getValue();
            view.setBackgroundColor(palette.background);
            view.loadDataWithBaseURL((String) page[0], themed((String) page[1], palette),
                    (String) page[2], (String) page[3], (String) page[4]);
        }
    }

    private static String original(String html) {
        if (html == null || !html.startsWith(START)) return html;
        return html.substring(html.indexOf(END) + END.length());
    }

    private static String themed(String html, ThemePalette palette) {
        return START + "html,body{background:" + Appearance.formatHexColor(palette.background)
                + "!important;color:" + Appearance.formatHexColor(palette.text)
                + "!important}a{color:" + Appearance.formatHexColor(palette.accent) + "!important}"
                + END + (html == null ? "" : html);
    }
}
