/*
 * Holds a user profile in public static strings, so all code in the process shares one copy.
 */
package me.dalretia.text2voice.entity;

public class QQUser {
    public static String OPEN_ID="";
   public static String ACCESS_TOKEN="";
   public static String nickName="";
   public static String sex="1";  //1是男  2是女
   public static String headimgurl="";//用户头像地址
   public static String city="";//用户所在的城市
   public static String province="";//用户所在的省份
}
