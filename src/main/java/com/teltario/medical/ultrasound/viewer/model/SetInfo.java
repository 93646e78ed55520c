/*
 * Holds one setting entry: its ids, title and icon file name, and five per-mode flags that all
 * start allowed until a caller clears some.
 */
package com.teltario.medical.ultrasound.viewer.model;

public class SetInfo {
    public String Name_title = "";
    public String Name_icon_file = "";   //加载这个文件

    public int settingId = 0;
    public int probeId = 0x2f;
    public int partId = 0;
    public boolean[] modeAllow = { true, true, true, true, true};

    public SetInfo(){

    }
    public SetInfo(String t_title, String t_path){
        Name_title = t_title;
        Name_icon_file = t_path;
    }
}
