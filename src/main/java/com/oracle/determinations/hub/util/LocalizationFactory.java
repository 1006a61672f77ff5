package com.oracle.determinations.hub.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the hub's localizers. Translations are read from the class path resource
 * hub/lang/hub_&lt;language&gt;.properties (or hub_&lt;language&gt;_&lt;country&gt;), keyed by the
 * English text; a language without a file is shown in English.
 */
public final class LocalizationFactory {

    private static final String RESOURCE_PREFIX = "hub/lang/hub_";

    private static final Map<Locale, HubLocalizer> LOCALIZERS = new ConcurrentHashMap<>();

    private LocalizationFactory() {
    }

    public static HubLocalizer getLocalizer(Locale locale) {
        Locale key = locale != null ? locale : Locale.ENGLISH;
        return LOCALIZERS.computeIfAbsent(key, l -> new HubLocalizer(l, loadStrings(l)));
    }

    private static Properties loadStrings(Locale locale) {
        String[] names = { locale.getLanguage() + "_" + locale.getCountry(), locale.getLanguage() };
        for (String name : names) {
            InputStream in = LocalizationFactory.class.getClassLoader().getResourceAsStream(RESOURCE_PREFIX + name + ".properties");
            if (in != null) {
                try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    Properties strings = new Properties();
                    strings.load(reader);
                    return strings;
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
