package com.mivorio.dev844351.app981088;

/**
 * How the player plays a track. The PLAYER_TYPE extra carries its ordinal.
 */
public enum PlayerType {
    STREAM
}
