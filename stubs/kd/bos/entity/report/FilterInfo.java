/*
 * Stand-in for the report host's filter (the host cannot be had): the filter form's items and
 * the filters typed into the table head.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }
}
