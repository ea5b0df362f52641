package com.galdavel.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Sends a message to the game's GameManager object, the one MainActivity sends all its messages to.
 */
public class SendMessage {
    /**
     * Only method and message vary; the receiving object is always GameManager.
     */
    public static void Send(String method, String message) {
        UnityPlayer.UnitySendMessage("GameManager", method, message);
    }
}
