/*
 * Single-value enum; its name() is the default that Initializer stores.
 */
package com.mivorio.dev601399.app650281;

/**
 * How the player takes its audio: STREAM plays the track from its source (asset, file or network).
 */
public enum PlayerType {
    STREAM
}
