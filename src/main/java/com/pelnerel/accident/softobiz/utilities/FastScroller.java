/*
 * Declares only the contract an adapter implements, so that a fast scroller can show the label of
 * the section under a row position.
 */
package com.pelnerel.accident.softobiz.utilities;

/**
 * Fast scrolling through a list by sections; a list's adapter names the section of each row.
 */
public class FastScroller {

    /**
     * Gives the label of the section the row at a position belongs to.
     */
    public interface SectionIndexer {
        CharSequence getSectionText(int position);
    }
}
