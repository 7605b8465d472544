package eye.service;

/**
 * Marks a non-global service. start() logs severe for a service that is neither.
 */
public interface IsLocalService {

    /**
     * checks if currently loaded
     */
    public default boolean isCurrent() {
        return true;
    }
}
