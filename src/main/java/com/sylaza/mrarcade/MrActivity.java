package com.sylaza.mrarcade;

/** Thin per-game subclasses of MainActivity so each game has its own
 *  component. Identical behavior. */
public class MrActivity extends MainActivity {} // id 0
