package net.minecraft;

/** Stand-in for Minecraft's Screen: the host opens one by setting the client's current screen. */
public class class_437 {
}
