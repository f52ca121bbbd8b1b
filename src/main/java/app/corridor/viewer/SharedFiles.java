/*
 * The files the user chose, with the system picker in the console, to let a viewer download. Each
 * is kept in the "shared_files" preferences as id, name, size and its content Uri, whose read
 * permission is taken for good.
 */
package app.corridor.viewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.corridor.viewer.core.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SharedFiles {
    private SharedFiles() { }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("shared_files", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    static synchronized List<Map<String, Object>> list(Context ctx) {
        String s = prefs(ctx).getString("files", null);
        List<Map<String, Object>> out = new ArrayList<>();
        try {
            if (s != null) for (Object o : (List<Object>) Json.object(s).get("files")) out.add((Map<String, Object>) o);
        } catch (RuntimeException ignored) { }
        return out;
    }

    static Uri uri(Context ctx, String id) {
        for (Map<String, Object> f : list(ctx)) if (Json.str(f, "id").equals(id)) return Uri.parse(Json.str(f, "uri"));
        return null;
    }

    /** Shares a file the picker returned; its name and size come from the provider. */
    static synchronized void add(Context ctx, Uri uri) {
        try {
            ctx.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) { }
        String name = uri.getLastPathSegment();
        long size = 0;
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME), z = c.getColumnIndex(OpenableColumns.SIZE);
                if (n >= 0 && c.getString(n) != null) name = c.getString(n);
                if (z >= 0) size = c.getLong(z);
            }
        } catch (RuntimeException ignored) { }
        List<Map<String, Object>> files = list(ctx);
        files.add(Json.obj("id", Long.toString(System.nanoTime(), 36), "name", name == null ? "file" : name,
                "size", size, "uri", uri.toString()));
        save(ctx, files);
    }

    static synchronized void remove(Context ctx, String id) {
        List<Map<String, Object>> files = list(ctx);
        files.removeIf(f -> Json.str(f, "id").equals(id));
        save(ctx, files);
    }

    private static void save(Context ctx, List<Map<String, Object>> files) {
        prefs(ctx).edit().putString("files", Json.write(Json.obj("files", files))).apply();
    }
}
