package com.sylaza.mrarcade;

/** Launcher id 15 — Orchestra. */
public class OrchestraActivity extends MainActivity {}
