package com.qupkaraoke.plugin;

/** The Media Library surface a menu is registered for. */
public enum LibraryTarget { KARAOKE, FILLER, BOTH }
