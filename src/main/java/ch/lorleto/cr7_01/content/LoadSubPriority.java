package ch.lorleto.cr7_01.content;

/**
 * Sub priority used to order content loading within the same content type and
 * lifecycle state. The static factory methods create instances for the
 * different kinds of content.
 * 
 * The smaller the value of a LoadSubPriority instance, the higher its loading
 * priority.
 */
public class LoadSubPriority implements Comparable<LoadSubPriority> {
    /** The value. */
    private final int _value;

    /**
     * Creates the near asset priority.
     *
     * @param valueBase the base value
     * @param assetIndex the index of the asset within a page
     * @return the created LoadSubPriority object
     */
    public static LoadSubPriority createNearAssetPriority(int valueBase, int assetIndex) {
        // A smaller index gives a smaller value and loads earlier. For example, base 100 and index
        // 3 give 103.
        return new LoadSubPriority(valueBase + assetIndex);
    }

    /**
     * Creates the far asset priority.
     *
     * @param valueBase the base value
     * @param pageDistance the page distance
     * @param middleDistance the middle distance
     * @return the created LoadSubPriority object
     */
    public static LoadSubPriority createFarAssetPriority(int valueBase, int pageDistance, int middleDistance) {
        // Integer division gives half the middle distance plus one. With middleDistance 5 that is
        // 3, so base 1000 with pageDistance 1 gives 998 and with pageDistance 3 gives 1000. Nearer
        // pages get smaller values; a page distance beyond that midpoint lands above the base.
        return new LoadSubPriority(valueBase - ((middleDistance - 1) / 2 + 1 - pageDistance));
    }

    /**
     * Creates the near overlay priority.
     *
     * @param valueBase the base value
     * @param overlayIndex the overlay index
     * @return the created LoadSubPriority object
     */
    public static LoadSubPriority createNearOverlayPriority(int valueBase, int overlayIndex) {
        return new LoadSubPriority(valueBase + overlayIndex);
    }

    /**
     * Creates the far overlay priority.
     *
     * @param valueBase the base value
     * @param pageDistance the page distance
     * @param middleDistance the middle distance
     * @return the created LoadSubPriority object
     */
    public static LoadSubPriority createFarOverlayPriority(int valueBase, int pageDistance, int middleDistance) {
        // Same formula as far assets. For example, base 1000, middleDistance 4 and pageDistance 0
        // give 1000 - 2 = 998.
        return new LoadSubPriority(valueBase - ((middleDistance - 1) / 2 + 1 - pageDistance));
    }

    /**
     * Creates the near mso nested overlay priority. The value is subtracted so
     * that a lower referenced overlay index gets a higher priority.
     *
     * @param valueBase the value base
     * @param referencedOverlayIndex the referenced overlay index
     * @return the created LoadSubPriority object
     */
    public static LoadSubPriority createNearMsoNestedOverlayPriority(int valueBase, int referencedOverlayIndex) {
        // A larger referencedOverlayIndex gives a smaller value and therefore an earlier load.
        // Base 50 gives 48 for index 2 and 50 for index 0.
        return new LoadSubPriority(valueBase - referencedOverlayIndex);
    }

    /**
     * Creates the far mso nested overlay priority.
     *
     * @param valueBase the value base
     * @param referencedOverlayIndex the referenced overlay index
     * @param referencedOverlayTotalCount the referenced overlay total count
     * @return the created LoadSubPriority object
     */
    public static LoadSubPriority createFarMsoNestedOverlayPriority(int valueBase, int referencedOverlayIndex, int referencedOverlayTotalCount) {
        // For example, base 500, index 1 and total count 4 give 495.
        return new LoadSubPriority(valueBase - (referencedOverlayIndex + referencedOverlayTotalCount));
    }

    /**
     * Creates the near scrollable frame nested overlay priority.
     *
     * @param valueBase the value base
     * @param referencedOverlayIndex the referenced overlay index
     * @return the created LoadSubPriority object
     */
    public static LoadSubPriority createNearScrollableFrameNestedOverlayPriority(int valueBase, int referencedOverlayIndex) {
        return new LoadSubPriority(valueBase - referencedOverlayIndex);
    }

    /**
     * Creates the far scrollable frame nested overlay priority.
     *
     * @param valueBase the value base
     * @param referencedOverlayIndex the referenced overlay index
     * @param referencedOverlayTotalCount the referenced overlay total count
     * @return the created LoadSubPriority object
     */
    public static LoadSubPriority createFarScrollableFrameNestedOverlayPriority(int valueBase, int referencedOverlayIndex, int referencedOverlayTotalCount) {
        // This gives the same value as the far MSO variant. For example, base 500, index 1 and
        // count 4 give 495.
        return new LoadSubPriority(valueBase - referencedOverlayIndex - referencedOverlayTotalCount);
    }

    /** The Constant HIGHEST. */
    public final static LoadSubPriority HIGHEST = new LoadSubPriority(Integer.MIN_VALUE);
    /** The Constant LOWEST. */
    public final static LoadSubPriority LOWEST = new LoadSubPriority(Integer.MAX_VALUE);

    /**
     * Instantiates a new load subPriority.
     *
     * @param value the value
     */
    private LoadSubPriority(int value) {
        _value = value;
    }

    /**
     * Compares by value.
     *
     * @param loadSubPriority the load subPriority
     * @return -1, 0 or 1 if this value is smaller, equal or bigger
     */
    @Override
    public int compareTo(LoadSubPriority loadSubPriority) {
        // Relational comparison is used instead of subtraction, so comparing HIGHEST with LOWEST
        // cannot overflow.
        return _value == loadSubPriority._value ? 0 : _value < loadSubPriority._value ? -1 : 1;
    }

    @Override
    public String toString() {
        return "LoadSubPriority: " + String.valueOf(_value);
    }

    @Override
    public boolean equals(Object o) {
        // Equality matches compareTo on the value. A null or a non-LoadSubPriority argument falls
        // through to Object.equals.
        if (o instanceof LoadSubPriority) {
            return ((LoadSubPriority) o)._value == _value;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return _value;
    }
}
