package me.dalretia.voiceread.entity;

/**
 * A note of the read-aloud app: the text2voice note plus _id, the server record id as text.
 */
public class Notes extends me.dalretia.text2voice.entity.Notes {

    private String _id;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
