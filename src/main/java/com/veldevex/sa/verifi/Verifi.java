package com.veldevex.sa.verifi;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a Form and the checks it must pass.
 */
public class Verifi {

    private final EditText editText;
    private final List<NotEmptyVerifior> validators = new ArrayList<>();

    public Verifi(EditText editText) {
        this.editText = editText;
    }

    public void addValidator(NotEmptyVerifior validator) {
        validators.add(validator);
    }

    /** The first failed check puts its message on the field as its error and focuses it. */
    public boolean validate() {
        for (NotEmptyVerifior v : validators) {
            if (!v.isValid(editText.getText())) {
                editText.setError(v.getMessage());
                editText.requestFocus();
                return false;
            }
        }
        editText.setError(null);
        return true;
    }
}
