/*
 * Tells whether a service still awaits its first update: not updated, or update lock held.
 */
package eye.service;

public class LockInfo {

    public static boolean isWaitingForFirstUpdate(EyeService service) {
        if (!service.isUpdated()) {
            return true;
        }
        MyLock lock = service.getLock(EyeService.TASK_UPDATE);
        return (lock != null && lock.isLocked());
    }
}
