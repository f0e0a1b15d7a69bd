/*
 * Keeps a most-recent-first list of at most eight voicers as one JSON string in private shared
 * preferences. save reads the current list through load, drops every entry with the same
 * company-and-name key, puts the new voicer in front, trims the tail and writes the list back. top
 * returns a detached prefix of what load gives.
 */
package me.dalretia.text2voice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.entity.Voicer;

/** 最近使用的发音人本地记录，以 JSON 存在 SharedPreferences 中。 */
public class RecentVoicerStore {

    private static final String SP_NAME = "text2voice";
    private static final String KEY_RECENT_VOICERS = "recentVoicers";
    private static final int MAX_COUNT = 8;

    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    public RecentVoicerStore(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public List<Voicer> load() {
        // An empty default means nothing has been stored yet, so the result is a fresh empty list.
        String json = sp.getString(KEY_RECENT_VOICERS, "");
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            Type type = new TypeToken<List<Voicer>>() {
            }.getType();
            // Gson can yield null, for example for the JSON text null, and malformed JSON ends up
            // in the catch, so every failure reads as an empty list.
            List<Voicer> list = gson.fromJson(json, type);
            if (list == null) {
                return new ArrayList<>();
            }
            return list;
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    public void save(Voicer voicer) {
        if (voicer == null) {
            return;
        }
        List<Voicer> list = load();
        String key = keyOf(voicer);
        // Walking backwards lets removal happen without skipping the next index, so every
        // duplicate is removed, not just the first.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (key.equals(keyOf(list.get(i)))) {
                list.remove(i);
            }
        }
        list.add(0, voicer);
        // For example, with eight stored voicers and a new one that matches none of them, the list
        // grows to nine after the prepend and the oldest entry is dropped.
        while (list.size() > MAX_COUNT) {
            list.remove(list.size() - 1);
        }
        // apply commits asynchronously, but a following load already sees the new value through
        // the preferences' in-memory copy.
        sp.edit().putString(KEY_RECENT_VOICERS, gson.toJson(list)).apply();
    }

    public List<Voicer> top(int limit) {
        List<Voicer> all = load();
        if (limit <= 0) {
            return new ArrayList<>();
        }
        int end = Math.min(limit, all.size());
        // The sublist is copied so the result does not depend on the loaded list. For example,
        // limit 3 with two stored entries gives end = 2.
        return new ArrayList<>(all.subList(0, end));
    }

    private String keyOf(Voicer v) {
        if (v == null) {
            return "";
        }
        String company = v.getCompany() != null ? v.getCompany() : "";
        // When the voicer name is empty the id stands in, so company "A", empty name and id 5 give
        // the key "A|5". A null company counts as empty.
        String name = !TextUtils.isEmpty(v.getVoicer()) ? v.getVoicer() : String.valueOf(v.getId());
        return company + "|" + name;
    }
}
