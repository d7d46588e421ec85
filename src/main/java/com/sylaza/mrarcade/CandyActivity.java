/*
 * Sits at index 2 of MainActivity.GAMES and inherits all its behavior.
 */
package com.sylaza.mrarcade;

public class CandyActivity extends MainActivity {} // id 2
