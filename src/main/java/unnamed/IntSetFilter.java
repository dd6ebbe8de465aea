package unnamed;

public final class IntSetFilter extends Rule {

    private int[] allowedIds;

    /**
     * The type argument is ignored, and the rule is always created with type 99.
     */
    public IntSetFilter(byte type) { super((byte)99); }

    /**
     * Accepts only if every allowed id occurs in ids. A null or empty set accepts everything. With
     * allowed {2,5}, the path {1,2,5} passes and {2} fails.
     */
    public final boolean acceptsIds(int[] ids) {
        if (allowedIds == null || allowedIds.length == 0) return true;

        for (int i = 0; i < allowedIds.length; i++) {
            boolean result = false;
            for (int j = 0; j < ids.length; j++) {
                if (allowedIds[i] == ids[j]) { result = true;
                    break;
                }
            }
            if (!result) return result;
        }
        return true;
    }

    public final void setAllowedIds(int[] value) { allowedIds = value; }
}
