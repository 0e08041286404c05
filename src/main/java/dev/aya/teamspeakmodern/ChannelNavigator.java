/*
 * Adds two menu entries: one opens a searchable dialog listing every channel and user in the
 * visible channel tree, and the other jumps that tree to the channel id the session returns. Each
 * click builds a fresh navigator. It binds to the tree view's adapter and to the session and tree
 * objects reached reflectively through it, and every later action first checks that these are
 * still what the view shows. Locating expands a tree node, then scrolls after a delay, retrying
 * while the target row is missing. Stars are boolean preferences under a session-derived prefix,
 * and toggling one re-sorts the dialog.
 */
package dev.aya.teamspeakmodern;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.getObjectField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Channel and user search for the channel tree. */
final class ChannelNavigator {
    private final TeamSpeakStyle style;
    private final View list;
    private final Object adapter;
    private final Object session;
    private final Object tree;
    private final Map<?, ?> channels;
    private final long connection;
    private final String prefix;

    /**
     * Both menu handlers return true so the click is always consumed, even when no tree view or
     * adapter is found and nothing happens.
     */
    static void install(Menu menu, TeamSpeakStyle style) {
        for (String mode : new String[]{"nav_search", "nav_me"})
            menu.add(style.strings().text(mode)).setOnMenuItemClickListener(i -> {
                View view = style.visibleChild(R.layout.ts3fragment_connection_view, R.id.desktop_chat_tree);
                if (view == null) return true;
                Object adapter = callMethod(view, "getAdapter");
                if (adapter == null) return true;
                ChannelNavigator navigator = new ChannelNavigator(style, view, adapter);
                // User 0 makes locate treat the returned value directly as a channel id and skip
                // the per-user lease check.
                if ("nav_me".equals(mode)) navigator.locate((Long) callMethod(navigator.session, "I"), 0);
                else navigator.show();
                return true;
            });
    }

    /**
     * Snapshots session, tree, channel map, connection id and prefix so connected() can later spot
     * a reconnect or swapped adapter; a prefix part of 5 gives keys like "favorite.5.42".
     */
    private ChannelNavigator(TeamSpeakStyle style, View list, Object adapter) {
        this.style = style; this.list = list; this.adapter = adapter;
        session = getObjectField(adapter, "m");
        tree = callMethod(session, "A");
        channels = (Map<?, ?>) callMethod(tree, "m");
        connection = (Long) callMethod(session, "U");
        prefix = "favorite." + callMethod(session, "X") + ".";
    }
    /**
     * Any failed check (view detached, adapter replaced, session, connection id or tree changed)
     * makes callers silently abandon the action.
     */
    private boolean connected() { return list.isAttachedToWindow() && callMethod(list, "getAdapter") == adapter && getObjectField(adapter, "m") == session && connection == (Long) callMethod(session, "U") && tree == callMethod(session, "A"); }
    /**
     * Reads under the lock of the same object show() locks, and returns the user's channel only if
     * the stored entry is the identical instance given as lease; otherwise null means the user
     * left or was replaced.
     */
    private Long currentChannel(int user, Object lease) {
        Object clients = callMethod(session, "D");
        synchronized (clients) {
            return callMethod(clients, "c", user) == lease ? (Long) callMethod(clients, "b", user) : null;
        }
    }
    private void locate(long channel, int user) { locate(channel, user, null); }
    /**
     * For user rows the channel is re-read at click time, so a user who moved since the dialog
     * opened is followed, while one who left aborts the jump.
     */
    private void locate(long channel, int user, Object lease) {
        if (!connected()) return;
        if (user != 0) {
            Long now = currentChannel(user, lease);
            if (now == null) return;
            channel = now;
        }
        Object node = channels.get(channel);
        if (node == null) return;
        Object parent = channels.get(callMethod(node, "p"));
        // User rows expand their own channel so its user rows exist; channel rows expand the
        // parent so the channel row itself shows, and a channel whose parent is not in the map is
        // scrolled to without expanding.
        if (user != 0) callMethod(tree, "i", node);
        else if (parent != null) callMethod(tree, "i", parent);
        scroll(channel, user, lease, 0);
    }
    // Retries up to three times before falling back to the channel row.
    private void scroll(long channel, int user, Object lease, int tries) {
        // First attempt waits 60 ms and each retry 220 ms, giving up to four lookups; every
        // attempt rechecks the connection and that the user still sits in the channel.
        list.postDelayed(() -> {
            if (!connected() || !channels.containsKey(channel)) return;
            if (user != 0 && !Long.valueOf(channel).equals(currentChannel(user, lease))) return;
            Object items = getObjectField(adapter, "d");
            // Channel rows are looked up by channel id, user rows by a key the adapter maps from
            // the user id.
            long key = user == 0 ? channel : (Long) callMethod(getObjectField(adapter, "k"), "g", user);
            Integer index = (Integer) callMethod(items, "h", key);
            if (index == null && tries < 3) scroll(channel, user, lease, tries + 1);
            else {
                // If the channel row is also absent, no scroll happens.
                if (index == null) index = (Integer) callMethod(items, "h", channel);
                if (index != null) callMethod(list, "C1", index);
            }
        }, tries == 0 ? 60L : 220L);
    }
    /**
     * Prepends ancestor names until an id of 0 or less, an unknown parent, or a repeated id stops
     * the walk; "Lobby" under "Games" under root gives "Games  /  Lobby".
     */
    private String path(Object node) {
        String out = (String) callMethod(node, "n");
        long id = (Long) callMethod(node, "p");
        Set<Long> seen = new HashSet<>();
        while (id > 0 && seen.add(id)) {
            Object parent = channels.get(id);
            if (parent == null) break;
            out = callMethod(parent, "n") + "  /  " + out;
            id = (Long) callMethod(parent, "p");
        }
        return out;
    }
    /**
     * Builds the full row list once; the search box and checkbox only hide rows, and starring only
     * reorders them.
     */
    private void show() {
        Context context = list.getContext(); ModuleStrings strings = style.strings();
        List<Row> rows = new ArrayList<>(); Map<Long,String> paths = new HashMap<>();
        for (Object node : channels.values()) {
            long id = (Long) callMethod(node, "h");
            // Non-positive ids are skipped, so they never get a path and users in them are dropped
            // below.
            if (id <= 0) continue;
            String label = path(node); paths.put(id, label);
            rows.add(new Row(id, 0, null, label));
        }
        Set<Long> occupied = new HashSet<>();
        Object clients = callMethod(session, "D");
        Map<Integer, Long> userChannels = new HashMap<>();
        Map<Integer, ?> users;
        // Users and their channels are copied under one lock so the rows come from a consistent
        // snapshot without holding the lock while building views.
        synchronized (clients) {
            users = new HashMap<>((Map<Integer, ?>) callMethod(clients, "e"));
            for (int id : users.keySet()) userChannels.put(id, (Long) callMethod(clients, "b", id));
        }
        for (Map.Entry<Integer, ?> e : users.entrySet()) {
            int id = e.getKey(); Long channel = userChannels.get(id); String parent = paths.get(channel);
            if (parent == null) continue;
            occupied.add(channel); Object member = e.getValue();
            rows.add(new Row(channel, id, member, callMethod(member, "h") + "  ·  " + parent));
        }
        LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density); content.setPadding(padding, 0, padding, padding);
        EditText search = new EditText(context); search.setSingleLine(); search.setHint(strings.text("nav_search")); content.addView(search);
        CheckBox active = new CheckBox(context); active.setText(strings.text("nav_active")); content.addView(active);
        TextView hint = new TextView(context); content.addView(hint);
        // Height 0 with weight 1 lets the result list take the space left after the other
        // controls.
        ListView output = new ListView(context); content.addView(output, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        ArrayAdapter<Row> rowsAdapter = new ArrayAdapter<Row>(context, android.R.layout.simple_list_item_1) {
            @Override public View getView(int i, View v, ViewGroup parent) {
                TextView view = (TextView) super.getView(i, v, parent);
                view.setTextColor(style.palette().text);
                return view;
            }
        };
        output.setAdapter(rowsAdapter);
        // An empty needle matches every row because contains("") is true; with the checkbox ticked
        // only channel rows having a listed user remain. Notifications are suspended so the list
        // refreshes once.
        Runnable filter = () -> {
            String needle = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            rowsAdapter.setNotifyOnChange(false); rowsAdapter.clear();
            for (Row r : rows) {
                if ((active.isChecked() && (r.user != 0 || !occupied.contains(r.channel))) || !r.search.contains(needle)) continue;
                rowsAdapter.add(r);
            }
            rowsAdapter.notifyDataSetChanged();
            hint.setText(strings.text(rowsAdapter.isEmpty() ? "nav_empty" : "nav_hint"));
        };
        // Orders starred channels, then other channels, then users, each alphabetically by
        // lowercase label, then reapplies the filter.
        Runnable sort = () -> { rows.sort(Comparator.comparingInt((Row r) -> r.starred() ? 0 : r.user == 0 ? 1 : 2).thenComparing(r -> r.search)); filter.run(); };
        active.setOnCheckedChangeListener((a, b) -> filter.run());
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { filter.run(); }
        });
        AlertDialog dialog = new AlertDialog.Builder(context).setView(content).create();
        // The member is passed as the lease so a user entry replaced since opening is ignored.
        output.setOnItemClickListener((a, v, i, id) -> { Row r = rowsAdapter.getItem(i); dialog.dismiss(); locate(r.channel, r.user, r.member); });
        // Toggles the star on the channel, or on a user's current channel; unstarring removes the
        // key rather than storing false.
        output.setOnItemLongClickListener((a, v, i, id) -> {
            Row r = rowsAdapter.getItem(i); if (!connected()) return true;
            Long channel = r.user == 0 ? r.channel : currentChannel(r.user, r.member);
            if (channel != null && channels.containsKey(channel)) {
                String key = prefix + channel;
                if (style.preferences().getBoolean(key, false)) style.preferences().edit().remove(key).apply();
                else style.preferences().edit().putBoolean(key, true).apply();
                sort.run();
            }
            return true;
        });
        sort.run(); dialog.show(); content.setBackgroundColor(style.palette().dialog); active.setTextColor(style.palette().text); active.setButtonTintList(ColorStateList.valueOf(style.palette().accent));
        search.setTextColor(style.palette().text); search.setHintTextColor(style.palette().secondary); hint.setTextColor(style.palette().secondary);
        // The window becomes full width and 68% of screen height, 1360 px on a 2000 px display.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (context.getResources().getDisplayMetrics().heightPixels * .68));
    }
    /**
     * A user of 0 marks a channel row, which has no member; search holds the lowercased label.
     */
    private final class Row {
        final Object member; final long channel; final int user; final String label; final String search;
        Row(long channel, int user, Object member, String label) {
            this.member = member; this.channel = channel; this.user = user; this.label = label; search = label.toLowerCase(Locale.ROOT);
        }
        /**
         * Only channel rows can be starred, and the star is re-read from preferences on every
         * call.
         */
        boolean starred() { return user == 0 && style.preferences().getBoolean(prefix + channel, false); }
        /**
         * ArrayAdapter shows this text in each row, so it decides the star, outline star or "@"
         * marker.
         */
        @Override public String toString() { return (user == 0 ? (starred() ? "★  " : "☆  ") : "@ ") + label; }
    }
}
