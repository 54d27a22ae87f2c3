// Stand-in for Bukkit's ChatColor: the colours Medic115 uses, written as section-sign codes.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }

    /** Turns each alternate code character that is followed by a colour or format code into a section sign. */
    public static String translateAlternateColorCodes(char alternate, String text) {
        return text.replaceAll("\\Q" + alternate + "\\E(?=[0-9a-fk-orA-FK-OR])", "§");
    }
}
