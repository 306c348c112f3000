package com.echo.client;

import Y0.j;
import Y0.l_2;
import Y0.t_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import h1.e;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import n1.c_2;

import app.ui.AddressUtil;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        e.e(context, "context");
        e.e(intent, "intent");
        // Other actions return before any preference is read or written.
        if (!e.a(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("echo_prefs", 0);
        e.d(sharedPreferences, "getSharedPreferences(...)");
        // No saved uuid or channel means the install was never set up, so first_run is marked.
        if (!sharedPreferences.contains("uuid") && !sharedPreferences.contains("channel")) {
            sharedPreferences.edit().putBoolean("first_run", true).commit();
        }
        // One-time migration: stored addresses without a region get "@us".
        if (!sharedPreferences.getBoolean("regions_migrated", false)) {
            SharedPreferences sharedPreferences2 = context.getSharedPreferences("echo_vault", 0);
            SharedPreferences.Editor edit = sharedPreferences2.edit();
            Map all = sharedPreferences2.getAll();
            e.d(all, "getAll(...)");
            for (Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                e.b(key);
                // Keys already holding '@' and non-string values are left alone. For example,
                // "alpha" becomes "alpha@us" with the same value.
                if (!c_2.n0((String) key, '@') && (value instanceof String)) {
                    edit.remove((String) key);
                    if (!c_2.n0((String) key, '@')) {
                        key = ((String) key).concat("@us");
                    }
                    edit.putString((String) key, (String) value);
                }
            }
            // The vault commit comes before regions_migrated is written. If the process dies in
            // between, the migration reruns, and suffixed keys are then skipped.
            edit.commit();
            Iterable iterable = sharedPreferences.getStringSet("encrypted_channels", t_2.a);
            e.b(iterable);
            Iterable iterable2 = (Iterable) iterable;
            ArrayList arrayList = new ArrayList(l_2.w0(iterable2));
            for (Object next : iterable2) {
                String str = (String) next;
                e.e(str, "address");
                // Same rule as the vault keys: only addresses without '@' gain "@us".
                if (!c_2.n0(str, '@')) {
                    str = str.concat("@us");
                }
                arrayList.add((String) str);
            }
            Set set = j.F0(arrayList);
            String string = sharedPreferences.getString("monitor_channel", "");
            e.b(string);
            SharedPreferences.Editor edit2 = sharedPreferences.edit();
            String string2 = sharedPreferences.getString("channel", (String) null);
            if (string2 == null) {
                string2 = "general@us";
            }
            // An empty monitor_channel stays empty. The flag is written in the same commit as the
            // rewritten channels.
            edit2.putString("channel", AddressUtil.withDefaultRegion(string2)).putString("monitor_channel", string.length() != 0 ? AddressUtil.withDefaultRegion(string) : string).putStringSet("encrypted_channels", set).putBoolean("regions_migrated", true).commit();
        }
        if (!sharedPreferences.getBoolean("max_delay_raised", false)) {
            SharedPreferences.Editor putBoolean = sharedPreferences.edit().putBoolean("max_delay_raised", true);
            // Only exactly 300 is raised to 1000. The flag is set either way, so this check runs
            // once.
            if (sharedPreferences.getInt("max_delay_ms", 1000) == 300) {
                putBoolean.putInt("max_delay_ms", 1000);
            }
            putBoolean.commit();
        }
        Intent intent2 = new Intent(context, PttService.class);
        intent2.setAction("com.echo.client.START");
        // Read after the migration commit, so the service receives the migrated channel.
        String string3 = sharedPreferences.getString("channel", (String) null);
        if (string3 == null) {
            string3 = "general@us";
        }
        intent2.putExtra("channel", string3);
        context.startForegroundService(intent2);
    }
}
