/*
 * Declares a component that is initialized with a context, settings and an event, and that handles
 * events.
 */
package app.init;

import android.content.Context;

import event.Event;

import settings.Settings;

public interface Initializer {
    void handleEvent(Event event);

    void initialize(Context context, Settings config, Event initializationEvent);
}
