package com.sylaza.mrarcade;

/** Launcher id 18 — Cat. */
public class CatActivity extends MainActivity {}
