package com.sylaza.mrarcade;

/** Launcher id 14 — Broom. */
public class BroomActivity extends MainActivity {}
