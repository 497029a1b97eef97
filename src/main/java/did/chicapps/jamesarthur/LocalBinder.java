package did.chicapps.jamesarthur;

import android.os.Binder;

/**
 * The Binder that a client bound to a service of this process gets: it hands over the service.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the very object given to the constructor, which only helps a client in the same
     * process.
     */
    public T getService() {
        return service;
    }
}
