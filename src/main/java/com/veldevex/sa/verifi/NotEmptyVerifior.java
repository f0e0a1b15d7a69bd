package com.veldevex.sa.verifi;

import android.content.Context;
import android.text.TextUtils;

import me.dalretia.text2voice.R;

/**
 * Refuses a field whose text is empty after trimming.
 */
public class NotEmptyVerifior {

    private final String message;

    public NotEmptyVerifior(Context context) {
        message = context.getString(R.string.uc_not_empty);
    }

    public boolean isValid(CharSequence text) {
        return text != null && !TextUtils.isEmpty(text.toString().trim());
    }

    public String getMessage() {
        return message;
    }
}
