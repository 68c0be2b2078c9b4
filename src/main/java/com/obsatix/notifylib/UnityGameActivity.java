/*
 * Unity player activity subclass that adds no behaviour of its own.
 */
package com.obsatix.notifylib;

import com.unity3d.player.UnityPlayerActivity;

public class UnityGameActivity extends UnityPlayerActivity {
	
}
