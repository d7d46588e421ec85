package com.sylaza.mrarcade;

/** One Activity per game so the launcher can address each by
 *  component. */
public class SandActivity extends MainActivity {} // id 1
