/*
 * Sits at index 9 of MainActivity.GAMES and inherits all its behavior.
 */
package com.sylaza.mrarcade;

public class EchoActivity extends MainActivity {} // id 9
