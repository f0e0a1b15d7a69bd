// Stand-in for Bmob SDK's BmobUser (old Context-taking API): accounts kept by the app-server stand-in (bmob/user/...).
package cn.bmob.v3;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cn.bmob.v3.listener.ResetPasswordByEmailListener;
import cn.bmob.v3.listener.SaveListener;
import standin.BmobClient;

/** A row of the "_User" table. The password is sent, never kept or read back. */
public class BmobUser extends BmobObject {

    private String username;
    private String email;
    private transient String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    JsonObject columns() {
        JsonObject c = super.columns();
        if (password != null) c.addProperty("password", password);
        return c;
    }

    /** Makes the account (username and password needed) and signs it in. */
    public void signUp(final Context context, final SaveListener listener) {
        JsonObject body = new JsonObject();
        body.add("data", columns());
        body.add("increments", incrementsJson());
        BmobClient.post(context, "bmob/user/signup", body, signedIn(context, listener));
    }

    public void login(final Context context, final SaveListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        BmobClient.post(context, "bmob/user/login", body, signedIn(context, listener));
    }

    private BmobClient.Callback signedIn(final Context context, final SaveListener listener) {
        return new BmobClient.Callback() {
            @Override
            public void done(JsonElement data) {
                JsonObject user = data.getAsJsonObject().getAsJsonObject("user");
                setObjectId(user.get("objectId").getAsString());
                password = null;
                BmobClient.setCurrentUser(context, user, data.getAsJsonObject().get("sessionToken").getAsString());
                if (listener != null) listener.onSuccess();
            }

            @Override
            public void fail(int code, String msg) {
                if (listener != null) listener.onFailure(code, msg);
            }
        };
    }

    /** The signed-in user as the server last answered it, or null. */
    public static <T> T getCurrentUser(Context context, Class<T> userClass) {
        String json = BmobClient.currentUser(context);
        return json == null ? null : BmobClient.GSON.fromJson(json, userClass);
    }

    public static void logOut(Context context) {
        BmobClient.clearCurrentUser(context);
    }

    /** Succeeds when an account has that email (the stand-in sends no mail). */
    public static void resetPasswordByEmail(Context context, String email, final ResetPasswordByEmailListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        BmobClient.post(context, "bmob/user/resetPassword", body, new BmobClient.Callback() {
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
