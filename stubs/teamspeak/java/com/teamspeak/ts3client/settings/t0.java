/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.n;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** A choice setting for preference a1: a spinner of the names in e1, which maps each to its value. */
public class t0 extends n {
    public final String a1;
    public final Map<String, String> e1 = new LinkedHashMap<>();

    public t0(String key, Map<String, String> choices) {
        a1 = key;
        e1.putAll(choices);
    }

    @Override
    public View k3(LayoutInflater inflater, ViewGroup container, Bundle state) {
        LinearLayout box = new LinearLayout(inflater.getContext());
        Spinner spinner = new Spinner(inflater.getContext());
        spinner.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_item,
            new ArrayList<>(e1.keySet())));
        box.addView(spinner);
        return box;
    }
}
