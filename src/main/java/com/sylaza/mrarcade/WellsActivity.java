package com.sylaza.mrarcade;

/** MainActivity under another activity name. */
public class WellsActivity extends MainActivity {}
