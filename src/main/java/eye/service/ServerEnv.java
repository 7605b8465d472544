/*
 * Environment variant that reports itself as not being a client environment.
 */
package eye.service;

public abstract class ServerEnv extends ServiceEnv {

    @Override
    public boolean isClientEnv() {
        return false;
    }

}
