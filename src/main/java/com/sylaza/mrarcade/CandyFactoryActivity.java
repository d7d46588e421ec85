package com.sylaza.mrarcade;

/** Launcher id 19 — Candy Factory. */
public class CandyFactoryActivity extends MainActivity {}
