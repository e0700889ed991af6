/*
 * Reads and writes the current language as a non-null string.
 */
package app.settings;

import org.jetbrains.annotations.NotNull;

public interface LanguageSettings {

    @NotNull
    String getLanguage();

    void setLanguage(@NotNull String language);
}
