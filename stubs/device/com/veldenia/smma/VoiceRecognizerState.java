/*
 * Stand-in for the recognition engine's voice state (part of its native SDK, which cannot be had
 * here). The session's listeners name the type; this face-only stand-in has no voice model, so it
 * never makes one and no member of it is called.
 */
package com.veldenia.smma;

public class VoiceRecognizerState {
}
