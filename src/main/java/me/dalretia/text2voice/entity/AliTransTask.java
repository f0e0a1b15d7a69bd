/*
 * Holds one task identifier string, read and set through its accessors.
 */
package me.dalretia.text2voice.entity;

public class AliTransTask{
    private String TaskId;
    public String getTaskId() {
        return TaskId;
    }

    public void setTaskId(String taskId) {
        TaskId = taskId;
    }
}
