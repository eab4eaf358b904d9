/*
 * Writes "tag: message" lines to standard output, only while the public static flag is true.
 */
package de.elbevia.picapport.plugin.video;

public class DebugLogger {
    public static boolean isDebugEnabled = false;
    static public void d(String tag, String message){
        if(isDebugEnabled)System.out.println(tag+": "+message);
    }
}
