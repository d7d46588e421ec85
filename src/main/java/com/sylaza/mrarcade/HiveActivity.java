/*
 * Sits at index 10 of MainActivity.GAMES and inherits all its behavior.
 */
package com.sylaza.mrarcade;

public class HiveActivity extends MainActivity {} // id 10
