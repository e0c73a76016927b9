/*
 * Contract for a traffic item shown in a list: title, badge resource, subtitle, content and a
 * header id.
 */
package net.garvotia.data.model;

public interface TrafficPresentable {

    long HEADER_TODAY = 1;
    long HEADER_PREVIOUSLY = 2;
    long HEADER_CURRENTLY = 3;
    long HEADER_COMING_UP = 4;

    String getTitle();

    int getTitleBadgeResId();

    String getSubtitle();

    String getContent();

    long getHeaderId();

}
