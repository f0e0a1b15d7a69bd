// Stand-in for Bmob SDK's BmobObject (old Context-taking API): rows kept by the app-server stand-in (bmob/object/...), serialised with Gson.
package cn.bmob.v3;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import standin.BmobClient;

/** The table is the class's simple name ("_User" for a BmobUser); the row is its Gson form. */
public class BmobObject implements Serializable {

    private String objectId;
    private String createdAt;
    private String updatedAt;
    /** Pending increments: sent with the next save or update, which the server adds up. */
    private transient Map<String, Number> increments;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** Adds amount to the numeric column key, here (if the class has that field) and on the server at the next save/update. */
    public void increment(String key, Number amount) {
        if (increments == null) increments = new LinkedHashMap<>();
        Number old = increments.get(key);
        boolean whole = (old == null || old instanceof Long) && !(amount instanceof Double || amount instanceof Float);
        double sum = (old == null ? 0 : old.doubleValue()) + amount.doubleValue();
        increments.put(key, whole ? (Number) (long) sum : (Number) sum);
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(key);
                f.setAccessible(true);
                Class<?> t = f.getType();
                Object v = f.get(this);
                double now = (v instanceof Number ? ((Number) v).doubleValue() : 0) + amount.doubleValue();
                if (t == int.class || t == Integer.class) f.set(this, (int) now);
                else if (t == long.class || t == Long.class) f.set(this, (long) now);
                else if (t == double.class || t == Double.class) f.set(this, now);
                else if (t == float.class || t == Float.class) f.set(this, (float) now);
                return;
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                return;
            }
        }
    }

    String tableName() {
        return tableOf(getClass());
    }

    static String tableOf(Class<?> c) {
        return BmobUser.class.isAssignableFrom(c) ? "_User" : c.getSimpleName();
    }

    /**
     * The columns to send. An object that came from the server (it has an objectId) sends all its
     * fields; a fresh one used only to carry changes sends the fields that differ from a blank object
     * of its class, so its unset primitives don't overwrite the row.
     */
    JsonObject columns() {
        JsonObject all = BmobClient.GSON.toJsonTree(this).getAsJsonObject();
        if (objectId == null) {
            try {
                JsonObject blank = BmobClient.GSON.toJsonTree(getClass().getDeclaredConstructor().newInstance()).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : blank.entrySet()) {
                    if (e.getValue().equals(all.get(e.getKey()))) all.remove(e.getKey());
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        all.remove("objectId");
        all.remove("createdAt");
        all.remove("updatedAt");
        if (increments != null) for (String k : increments.keySet()) all.remove(k);
        return all;
    }

    JsonObject incrementsJson() {
        JsonObject o = new JsonObject();
        if (increments != null) for (Map.Entry<String, Number> e : increments.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    public void save(Context context, final SaveListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("table", tableName());
        body.add("data", columns());
        body.add("increments", incrementsJson());
        BmobClient.post(context, "bmob/object/save", body, new BmobClient.Callback() {
            @Override
            public void done(JsonElement data) {
                JsonObject o = data.getAsJsonObject();
                objectId = o.get("objectId").getAsString();
                createdAt = o.get("createdAt").getAsString();
                updatedAt = createdAt;
                increments = null;
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void fail(int code, String msg) {
                if (listener != null) listener.onFailure(code, msg);
            }
        });
    }

    public void update(Context context, UpdateListener listener) {
        update(context, objectId, listener);
    }

    public void update(Context context, String objectId, final UpdateListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("table", tableName());
        body.addProperty("objectId", objectId);
        body.add("data", columns());
        body.add("increments", incrementsJson());
        BmobClient.post(context, "bmob/object/update", body, new BmobClient.Callback() {
            @Override
            public void done(JsonElement data) {
                updatedAt = data.getAsJsonObject().get("updatedAt").getAsString();
                increments = null;
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void fail(int code, String msg) {
                if (listener != null) listener.onFailure(code, msg);
            }
        });
    }

    public void delete(Context context, final DeleteListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("table", tableName());
        body.addProperty("objectId", objectId);
        BmobClient.post(context, "bmob/object/delete", body, new BmobClient.Callback() {
            @Override
            public void done(JsonElement data) {
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void fail(int code, String msg) {
                if (listener != null) listener.onFailure(code, msg);
            }
        });
    }
}
