/*
 * STREAM is the only constant, so the extra's value is 0.
 */
package com.telsaria.jennieefjfbjhghgfv;

/**
 * How the player gets a track. Its ordinal travels as the int extra PLAYER_TYPE.
 */
public enum PlayerType {
    STREAM
}
