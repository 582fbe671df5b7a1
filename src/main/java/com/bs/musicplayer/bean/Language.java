/*
 * Plain row holder with no logic; checked starts false because the constructor leaves it unset.
 */
package com.bs.musicplayer.bean;

/** A language row: {@code code} is the language code, {@code displayName} its display name. */
public class Language {
    public String code;
    public String displayName;
    public boolean checked;

    public Language(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }
}
