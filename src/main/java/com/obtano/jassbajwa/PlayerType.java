package com.obtano.jassbajwa;

/**
 * How the audio screens hand their tracks to the player.
 */
public enum PlayerType
{
    STREAM
}
