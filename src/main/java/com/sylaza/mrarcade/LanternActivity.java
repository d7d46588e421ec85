package com.sylaza.mrarcade;

/** Launcher id 17 — Lantern. */
public class LanternActivity extends MainActivity {}
