/*
 * Sits at index 8 of MainActivity.GAMES and inherits all its behavior.
 */
package com.sylaza.mrarcade;

public class LavaActivity extends MainActivity {} // id 8
