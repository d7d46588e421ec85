package com.sylaza.mrarcade;

/** Launcher id 16 — Silk. */
public class SilkActivity extends MainActivity {}
