package me.dalretia.live.beans;

/**
 * A player message sent over EventBus: type says what it is (4097 progress, 4098 error,
 * 4099 loading, 4100 complete, 4101 pause/resume, 4102 next url, 4103 paused state, 4104 seek),
 * object carries its value.
 */
public class EventBusBean {

    private int type;
    private Object object;

    public EventBusBean(int type, Object object) {
        this.type = type;
        this.object = object;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
