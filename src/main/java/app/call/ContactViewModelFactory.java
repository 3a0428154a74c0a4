/*
 * Builds ContactCallback view models with the application the factory was given, and refuses any
 * class it cannot serve.
 */
package app.call;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.viewmodel.ContactCallback;

/**
 * Makes the contacts tab's {@link ContactCallback} view model, which needs the application.
 */
public class ContactViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;

    public ContactViewModelFactory(Application application) {
        this.application = application;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts superclasses, so a request for ViewModel itself gets a
        // ContactCallback.
        if (modelClass.isAssignableFrom(ContactCallback.class)) {
            return (T) new ContactCallback(application);
        }
        // Any other class is refused with IllegalArgumentException instead of returning null.
        throw new IllegalArgumentException("Unknown view model " + modelClass.getName());
    }
}
