/*
 * Sits at index 7 of MainActivity.GAMES and inherits all its behavior.
 */
package com.sylaza.mrarcade;

public class TableActivity extends MainActivity {} // id 7
