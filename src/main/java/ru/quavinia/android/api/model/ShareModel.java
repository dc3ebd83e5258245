package ru.quavinia.android.api.model;

/** What the page offers for sharing. */
public class ShareModel {

    public String title;
    public String text;
    public String url;
}
