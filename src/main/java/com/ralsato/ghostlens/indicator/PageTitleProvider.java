package com.ralsato.ghostlens.indicator;

/**
 * Gives a page indicator the title of each page.
 */
public interface PageTitleProvider {
    String getTitleText(int position);
}
