package com.sylaza.mrarcade;

/** Launcher id 13 — Potion. */
public class PotionActivity extends MainActivity {}
