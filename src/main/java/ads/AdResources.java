package ads;

/**
 * Same ids as ResourceIds, under the name AdManager uses.
 */
public final class AdResources {
    public static final int resourceId = ResourceIds.resourceId;
}
