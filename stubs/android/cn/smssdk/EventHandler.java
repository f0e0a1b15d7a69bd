// Stand-in for MobTech SMSSDK's EventHandler: told the outcome of each SMS code event.
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
