package org.evnerix.port.launcher;

import java.util.regex.Pattern;

/**
 * A path pattern of the spec's cleanup categories, matched against a whole path relative to a
 * part's folder, with '/' between names and case ignored. "*" stands for any part of one name,
 * "?" for one character of it, and "**" for any number of folders: "*.pdf" matches only in the
 * part's folder itself, "**&#47;*.pdf" at any depth, and "redist/**" everything below redist.
 */
final class Glob {
    private final Pattern pattern;

    Glob(String glob) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (glob.startsWith("**/", i)) {
                regex.append("(?:.*/)?");
                i += 2;
            } else if (glob.startsWith("**", i)) {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    boolean matches(String relativePath) {
        return pattern.matcher(relativePath).matches();
    }
}
