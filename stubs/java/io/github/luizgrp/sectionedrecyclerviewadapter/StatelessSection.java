// Stand-in for the SectionedRecyclerViewAdapter library's StatelessSection (not served by any
// registry): a Section that always shows its header and items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(int headerResourceId, int itemResourceId) {
        super(headerResourceId, itemResourceId);
    }
}
