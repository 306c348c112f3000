/*
 * Runs at device boot: it marks a first run when no uuid or channel is stored, applies two
 * one-time preference migrations guarded by their own flags, then starts PttService in the
 * foreground with the saved channel. Every edit uses commit(), so the stored values are written
 * before the service is started.
 */
package com.echo.client;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kotlin.text.StringsKt;

import app.ui.AddressUtil;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("echo_prefs", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        // Neither key present means nothing was ever saved; first_run is set to true here but
        // never cleared here.
        if (!sharedPreferences.contains("uuid") && !sharedPreferences.contains("channel")) {
            sharedPreferences.edit().putBoolean("first_run", true).commit();
        }
        // One-time migration: stored addresses without a region get "@us".
        if (!sharedPreferences.getBoolean("regions_migrated", false)) {
            SharedPreferences sharedPreferences2 = context.getSharedPreferences("echo_vault", 0);
            SharedPreferences.Editor edit = sharedPreferences2.edit();
            Map all = sharedPreferences2.getAll();
            Intrinsics.checkNotNullExpressionValue(all, "getAll(...)");
            // Edits are buffered in the editor and only applied by the commit below, so queuing
            // remove and put while iterating does not change the map mid-loop. Only String values
            // whose key lacks '@' move: key room becomes room@us with the same value, while
            // room@eu and non-String entries stay as they are.
            for (Map.Entry entry : (Set<Map.Entry>) all.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                Intrinsics.checkNotNull(key);
                if (!StringsKt.contains((String) key, '@', false) && (value instanceof String)) {
                    edit.remove((String) key);
                    if (!StringsKt.contains((String) key, '@', false)) {
                        key = ((String) key).concat("@us");
                    }
                    edit.putString((String) key, (String) value);
                }
            }
            edit.commit();
            Iterable iterable = sharedPreferences.getStringSet("encrypted_channels", EmptySet.INSTANCE);
            Intrinsics.checkNotNull(iterable);
            Iterable iterable2 = (Iterable) iterable;
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
            for (Object next : iterable2) {
                String str = (String) next;
                Intrinsics.checkNotNullParameter(str, "address");
                if (!StringsKt.contains(str, '@', false)) {
                    str = str.concat("@us");
                }
                arrayList.add((String) str);
            }
            // Building a set merges entries that end up equal, e.g. a stored a and a@us both
            // become one a@us.
            Set set = CollectionsKt.toSet(arrayList);
            String string = sharedPreferences.getString("monitor_channel", "");
            Intrinsics.checkNotNull(string);
            SharedPreferences.Editor edit2 = sharedPreferences.edit();
            String string2 = sharedPreferences.getString("channel", (String) null);
            if (string2 == null) {
                string2 = "general@us";
            }
            // An empty monitor_channel is kept empty rather than passed to withDefaultRegion;
            // regions_migrated is committed in the same edit, so the migration runs only once.
            edit2.putString("channel", AddressUtil.withDefaultRegion(string2)).putString("monitor_channel", string.length() != 0 ? AddressUtil.withDefaultRegion(string) : string).putStringSet("encrypted_channels", set).putBoolean("regions_migrated", true).commit();
        }
        if (!sharedPreferences.getBoolean("max_delay_raised", false)) {
            SharedPreferences.Editor putBoolean = sharedPreferences.edit().putBoolean("max_delay_raised", true);
            // Only the exact value 300 is raised to 1000; any other stored delay is kept, and the
            // flag is set either way.
            if (sharedPreferences.getInt("max_delay_ms", 1000) == 300) {
                putBoolean.putInt("max_delay_ms", 1000);
            }
            putBoolean.commit();
        }
        // The channel extra falls back to general@us when none is saved, the same default the
        // migration uses.
        Intent intent2 = new Intent(context, PttService.class);
        intent2.setAction("com.echo.client.START");
        String string3 = sharedPreferences.getString("channel", (String) null);
        if (string3 == null) {
            string3 = "general@us";
        }
        intent2.putExtra("channel", string3);
        context.startForegroundService(intent2);
    }
}
