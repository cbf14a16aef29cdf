// Stand-in for the SectionedRecyclerViewAdapter library's adapter (not served by any registry):
// a RecyclerView adapter that lays out an ordered list of tagged sections one after another.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int KIND_HEADER = 0;
    private static final int KIND_ITEM = 1;
    /**
     * Each section has just two view types here, header and item. There are no footer, loading,
     * failed or empty rows, and every section is counted as visible. The library's adapter also
     * handles those row kinds and hidden sections.
     */
    private static final int KINDS = 2;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();

    /** Adds the section under a generated tag and returns that tag. */
    public String addSection(Section section) {
        String tag = UUID.randomUUID().toString();
        addSection(tag, section);
        return tag;
    }

    /** Adds the section under the tag; a section already under that tag is replaced. */
    public void addSection(String tag, Section section) {
        sections.put(tag, section);
    }

    /** The section added under the tag, or null. */
    public Section getSection(String tag) {
        return sections.get(tag);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int sectionIndex = 0;
        int start = 0;
        for (Section section : sections.values()) {
            int size = section.getSectionItemsTotal();
            if (position < start + size) {
                boolean header = section.hasHeader() && position == start;
                return sectionIndex * KINDS + (header ? KIND_HEADER : KIND_ITEM);
            }
            start += size;
            sectionIndex++;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sectionAt(viewType / KINDS);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType % KINDS == KIND_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int size = section.getSectionItemsTotal();
            if (position < start + size) {
                if (section.hasHeader()) {
                    if (position == start) {
                        section.onBindHeaderViewHolder(holder);
                    } else {
                        section.onBindItemViewHolder(holder, position - start - 1);
                    }
                } else {
                    section.onBindItemViewHolder(holder, position - start);
                }
                return;
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    private Section sectionAt(int index) {
        List<Section> list = new ArrayList<>(sections.values());
        if (index < 0 || index >= list.size()) {
            throw new IndexOutOfBoundsException("Invalid section index " + index);
        }
        return list.get(index);
    }
}
