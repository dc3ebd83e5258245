package ru.quavinia.android.vo;

/**
 * A regular expression for URLs the page navigates to. The first match in priority order decides
 * whether the URL stays in the WebView or opens outside (external).
 */
public class UrlPattern {

    private String pattern;
    private int priority;
    private boolean external;

    public String getPattern() {
        return pattern;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isExternal() {
        return external;
    }
}
