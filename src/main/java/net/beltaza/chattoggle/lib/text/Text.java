/*
 * Text helpers for configured messages: fills {key} placeholders and turns the & colour codes
 * that settings.yml uses into the server's section-sign codes.
 */
package net.beltaza.chattoggle.lib.text;

import java.util.Map;
import java.util.regex.Pattern;

/** Message formatting. */
public final class Text {

    /** An & followed by a colour or format code. */
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private Text() {}

    /** Replace each {@code {key}} with its value; unknown placeholders stay as written. */
    public static String apply(String text, Map<String, String> placeholders) {
        String out = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            out = out.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return out;
    }

    /** Turn {@code &} colour codes into the server's {@code §} codes. */
    public static String chat(String text) {
        return CODE.matcher(text).replaceAll("\u00a7$1");
    }
}
