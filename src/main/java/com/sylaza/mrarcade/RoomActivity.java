/*
 * Sits at index 3 of MainActivity.GAMES and inherits all its behavior.
 */
package com.sylaza.mrarcade;

public class RoomActivity extends MainActivity {} // id 3
