// Stand-in for Bmob SDK's BmobQuery (old Context-taking API): a query answered by the app-server stand-in (bmob/object/find).
package cn.bmob.v3;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.listener.FindListener;
import standin.BmobClient;

public class BmobQuery<T> {

    private final JsonObject where = new JsonObject();
    private String order;
    private int limit = 100;
    private int skip;
    private String include;

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        where.add(key, BmobClient.GSON.toJsonTree(value));
        return this;
    }

    /** Columns, comma-separated; a leading '-' sorts that column descending ("-createdAt"). */
    public BmobQuery<T> order(String order) {
        this.order = order;
        return this;
    }

    /** Columns, comma-separated, holding another row: each comes back as that row now stands ("user"). */
    public BmobQuery<T> include(String include) {
        this.include = include;
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    /** The table and row class come from the listener's type argument. */
    public void findObjects(Context context, final FindListener<T> listener) {
        Type t = listener.getClass().getGenericSuperclass();
        final Class<?> rowClass = t instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0] : BmobObject.class;
        JsonObject body = new JsonObject();
        body.addProperty("table", BmobObject.tableOf(rowClass));
        body.add("where", where);
        if (order != null) body.addProperty("order", order);
        if (include != null) body.addProperty("include", include);
        body.addProperty("limit", limit);
        body.addProperty("skip", skip);
        BmobClient.post(context, "bmob/object/find", body, new BmobClient.Callback() {
            @Override
            @SuppressWarnings("unchecked")
            public void done(JsonElement data) {
                List<T> rows = new ArrayList<>();
                for (JsonElement e : data.getAsJsonArray()) rows.add((T) BmobClient.GSON.fromJson(e, rowClass));
                listener.onSuccess(rows);
            }

            @Override
            public void fail(int code, String msg) {
                listener.onError(code, msg);
            }
        });
    }
}
