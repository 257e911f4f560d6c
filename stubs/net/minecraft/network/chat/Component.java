// Stand-in for the game's Component: a translatable text rendered in English as the client would.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public final class Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final String key;
    private final Object[] args;

    private Component(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args);
    }

    /** Fills %s and %1$s from the arguments in turn; a component argument is rendered first. */
    public String getString() {
        Matcher matcher = FORMAT.matcher(Language.getInstance().getOrDefault(key));
        StringBuilder text = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement = "%";
            if (matcher.group(2).equals("s")) {
                int index = matcher.group(1) == null ? next++ : Integer.parseInt(matcher.group(1)) - 1;
                replacement = index < args.length ? render(args[index]) : matcher.group();
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
        }
        return matcher.appendTail(text).toString();
    }

    private static String render(Object argument) {
        return argument instanceof Component component ? component.getString() : String.valueOf(argument);
    }
}
