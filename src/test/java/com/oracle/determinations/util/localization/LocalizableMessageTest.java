/*
 * Checks that a LocalizableMessage is translated by its English pattern and formatted with its
 * arguments through a Localizer. toString formats the English pattern itself.
 */
package com.oracle.determinations.util.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LocalizableMessageTest {

    /** A localizer as the hub's: the English pattern is the key of the translation. */
    private static final Map<String, String> FRENCH = Collections.singletonMap("Could not find ''{0}''", "Introuvable : ''{0}''");

    /**
     * Already localized messages pass through unchanged. Others are translated if the map holds
     * their pattern, then formatted by MessageFormat, which turns a doubled quote into one.
     */
    private static final Localizer LOCALIZER = m -> m.isLocalizedAndFormatted() ? m.getMessageUnformatted()
            : MessageFormat.format(FRENCH.getOrDefault(m.getMessageUnformatted(), m.getMessageUnformatted()), m.getMessageArgs());

    @Test
    void messageIsLocalizedByItsEnglishPatternAndFormatted() {
        Localizable msg = new LocalizableMessage("Could not find ''{0}''", "calc");
        assertEquals("Introuvable : 'calc'", LOCALIZER.localize(msg));
        assertEquals("Could not find 'calc'", msg.toString());
    }

    @Test
    void messageWithoutArgumentsKeepsItsText() {
        // With no arguments the text comes back as written, so the quote and braces are not read
        // as MessageFormat syntax.
        assertEquals("It's {done}", new LocalizableMessage("It's {done}").toString());
    }
}
