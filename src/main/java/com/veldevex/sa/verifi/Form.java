package com.veldevex.sa.verifi;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a form; it passes when every field passes.
 */
public class Form {

    private final List<Verifi> fields = new ArrayList<>();

    public void addValidates(Verifi verifi) {
        fields.add(verifi);
    }

    /** Checks every field, so each refused one shows its message. */
    public boolean validate() {
        boolean ok = true;
        for (Verifi f : fields) {
            ok &= f.validate();
        }
        return ok;
    }
}
