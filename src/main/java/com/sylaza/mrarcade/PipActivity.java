/*
 * Sits at index 5 of MainActivity.GAMES and inherits all its behavior.
 */
package com.sylaza.mrarcade;

public class PipActivity extends MainActivity {} // id 5
