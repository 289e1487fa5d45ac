package com.solrivan.abp.ds;

/**
 * Represents criterion to sort by, and whether the sort should be ascending or descending.
 */
public class SortItem {
    private final SortCriterion criterion;
    private final boolean ascending;

     /**
     * Constructor.
     *
     * @param criterion the criterion to sort by
     * @param ascending true if the sort is ascending; false if descending
     */
    public SortItem(SortCriterion criterion, boolean ascending) {
        this.criterion = criterion;
        this.ascending = ascending;
    }

    public SortCriterion getCriterion() {
        return criterion;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SortItem sortItem = (SortItem) o;

        if (ascending != sortItem.ascending) return false;
        // Criteria are enum constants, so identity comparison is enough.
        if (criterion != sortItem.criterion) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Enum hashCode is identity-based and may differ between runs, so this hash must not be
        // stored. Example: ascending adds 1 after multiplying the criterion hash by 31.
        int result = (criterion != null ? criterion.hashCode() : 0);
        result = 31 * result + (ascending ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SortItem{" +
                "criterion=" + criterion +
                ", ascending=" + ascending +
                '}';
    }
}
