/*
 * Holds a process-wide debug flag and a log tag; setDebugBuild stores the flag that Init passes
 * in.
 */
package com.obririx.webview;

public class WebViewPluginLog 
{
   protected static final String TAG = "UnityWebViewPlugin";
   protected static boolean mIsDebugBuild = false;
   
   public static void setDebugBuild(boolean isDebugBuild){
       mIsDebugBuild = isDebugBuild;
   }
   
   public static void print(String str){
   }
}
