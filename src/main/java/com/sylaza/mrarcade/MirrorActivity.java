package com.sylaza.mrarcade;

/** Launcher id 20 — Mirror. */
public class MirrorActivity extends MainActivity {}
