package com.sylaza.mrarcade;

/** Launcher id 21 — Moon Garden. */
public class MoonGardenActivity extends MainActivity {}
