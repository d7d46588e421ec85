package com.sylaza.mrarcade;

/** Launcher id 12 — Pinball. */
public class PinballActivity extends MainActivity {}
