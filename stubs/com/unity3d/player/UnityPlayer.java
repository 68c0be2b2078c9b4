/*
 * Stand-in for the Unity engine's player view. The engine is a host program that is not part of
 * this project: this is a plain View, and UnitySendMessage only logs what the engine would
 * receive (tag "UnityPlayer").
 */
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class UnityPlayer extends View {
    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
