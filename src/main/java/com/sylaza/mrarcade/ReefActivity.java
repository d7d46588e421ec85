/*
 * Sits at index 4 of MainActivity.GAMES and inherits all its behavior.
 */
package com.sylaza.mrarcade;

public class ReefActivity extends MainActivity {} // id 4
