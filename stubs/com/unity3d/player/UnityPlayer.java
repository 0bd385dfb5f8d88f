// Stand-in for Unity's player class, which the game's engine supplies and no registry serves.
// Only the field that this plugin reads: the activity that Unity's player runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
