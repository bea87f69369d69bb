/*
 * Filters directory entries by a wildcard mask, matched without regard to case, and by attribute
 * bits that let directories and hidden entries through. The constructor turns the mask into a
 * regex once, and accept tests each entry against it.
 */
package com.NorveRix;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class WildcardFilter implements FilenameFilter {

    private int attributes = 0;
    private String filter;
    private String Mask;

    /**
     * Turns the mask into an anchored regex. "?" becomes ".", "*" becomes ".*", and regex
     * metacharacters are escaped. For example, "*.txt" becomes "^.*\.txt$", which is lowercased to
     * match the lowercased names.
     */
    public WildcardFilter(String Mask, int attributes) {
        this.Mask = Mask;
        this.attributes = attributes;

        StringBuffer sMask = new StringBuffer(Mask.length());
        sMask.append('^');
        for (int i = 0; i < Mask.length(); i++) {

            final char c = Mask.charAt(i);
            switch (c) {
                case '?':
                    sMask.append(".");
                    break;
                case '*':
                    sMask.append(".*");
                    break;
                case '\\':
                case '.':
                case '[':
                case ']':
                case '{':
                case '}':
                case '(':
                case ')':
                case '+':
                case '^':
                case '$':
                case '|':
                    sMask.append("\\").append(c);
                    break;
                default:
                    sMask.append(c);
            }
        }
        sMask.append('$');
        filter = sMask.toString().toLowerCase();
    }

    public boolean accept(File dir, String name) {
        File f = new File(dir + "/" + name);
        // Bit 0x10 lets directories through and bit 2 lets hidden entries through. Without these
        // bits, such entries are rejected.
        if ((attributes & 0x10) == 0)
            if (f.isDirectory()) return false;
        if ((attributes & 2) == 0)
            if (f.isHidden()) return false;
        // A name with no dot gets a trailing "." when the mask's last path segment has one. This
        // way "*.*" matches "README" as "README.".
        int MaskDotPos = Mask.lastIndexOf(".");
        String s = (name.indexOf(".") == -1) && (MaskDotPos != -1) && (MaskDotPos > Mask.lastIndexOf("\\")) && (MaskDotPos > Mask.lastIndexOf("/"))
                ? name + "."
                : name;
        return Pattern.matches(filter, s.toLowerCase());
    }

}
