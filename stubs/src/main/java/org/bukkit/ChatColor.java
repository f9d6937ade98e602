// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit;

public enum ChatColor {
    /**
     * Only eight colours; Bukkit also has the rest and formats such as BOLD.
     */
    AQUA('b'), RED('c'), YELLOW('e'), GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String ALL_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[]{COLOR_CHAR, code});
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] b = textToTranslate.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && ALL_CODES.indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
