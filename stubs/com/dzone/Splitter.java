// Stand-in for the com.dzone Splitter snippet class, which no registry serves: splits a string on a
// regular expression, keeping each match as its own element when asked to.
package com.dzone;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Splitter
{
    private final Pattern pattern;
    private final boolean keepDelimiters;

    public Splitter(String regex, boolean keepDelimiters)
    {
        this.pattern = Pattern.compile(regex);
        this.keepDelimiters = keepDelimiters;
    }

    public String[] split(String text)
    {
        List<String> parts = new ArrayList<>();
        Matcher m = pattern.matcher(text);
        int last = 0;
        while (m.find())
        {
            if (m.start() > last)
                parts.add(text.substring(last, m.start()));
            if (keepDelimiters && m.end() > m.start())
                parts.add(m.group());
            last = m.end();
        }
        if (last < text.length())
            parts.add(text.substring(last));
        return parts.toArray(new String[0]);
    }
}
