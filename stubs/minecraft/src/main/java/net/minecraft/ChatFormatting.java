// Stand-in for Minecraft's ChatFormatting; the console prints plain text.
package net.minecraft;

public enum ChatFormatting { GREEN, AQUA }
