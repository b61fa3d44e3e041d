/*
 * Bridges a Unity game and a billing backend. It finds the current Activity and sends string
 * messages to a named Unity receiver through reflection, so nothing here links to the Unity
 * classes at compile time. The billing hooks do nothing and report not ready, so subclasses supply
 * the real behaviour and answer through callUnity. setUnityReceiver must be called before any
 * message can reach a receiver, and setDebugMode decides whether debug logs are sent.
 */
package com.obletix.googleplaybilling;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 谷歌支付 基类
 */
public class GooglePlayBilling {
    /**
     * Cached after the first successful lookup, so the reflective search runs again only while it
     * is still null.
     */
    private Activity unityActivity;
    protected boolean debugMode;
    protected String unityReceiver;

    public Activity getActivity(){
        if(unityActivity == null){
            try {
                Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                Field currentActivityField = unityPlayerClass.getDeclaredField("currentActivity");
                // currentActivity is a static field, so the object passed to get is ignored. Any
                // failure is swallowed and leaves the cache null, and the method returns null.
                unityActivity = (Activity) currentActivityField.get(unityPlayerClass);
            } catch (Exception e) {
            }
        }
        return unityActivity;
    }

    /**
     * Returns true only when the reflective UnitySendMessage call finishes without throwing. It
     * passes the receiver name, the method name and the payload in that order; the static method
     * ignores the invoke target.
     */
    public boolean callUnity(final String methodName, final String msg){
        boolean isSucceed = false;
        try{
            Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            unitySendMessageMethod.invoke(unityPlayerClass, unityReceiver, methodName, msg);
            isSucceed = true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return isSucceed;
    }

    public void unityDebugLog(String msg){
        callUnity("UnityDebugLog", msg);
    }

    public void unityDebugLogIfDebugMode(String msg){
        if(isDebugMode()){
            unityDebugLog(msg);
        }
    }

    public void setUnityReceiver(String unityReceiver) {
        this.unityReceiver = unityReceiver;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * These defaults do nothing or return false, so a plain base instance never reports ready and
     * never launches a purchase.
     */
    public void init(){}

    public void addProductId(String _productId){}

    public boolean isReady(){
        return false;
    }

    public void queryProductDetails(){}

    public boolean launchBilling(String productId){
        return false;
    }

    public void queryPurchases(){}

    public void consume(String purchaseToken){}
}
