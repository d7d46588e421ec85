package com.sylaza.mrarcade;

/** MainActivity under another activity name. */
public class WallActivity extends MainActivity {}
