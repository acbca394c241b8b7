package com.dormerix.timer;

public class NameUtils {
    public record NameSplit(String firstName, String lastName) {}

    // The last word is the last name; everything before it is the first name.
    public static NameSplit splitName(String name) {
        String trimmed = name.trim();
        int space = trimmed.lastIndexOf(' ');
        if (space < 0) {
            return new NameSplit("", trimmed);
        }
        return new NameSplit(trimmed.substring(0, space).trim(), trimmed.substring(space + 1));
    }
}
