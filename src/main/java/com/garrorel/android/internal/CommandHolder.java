package com.garrorel.android.internal;

import com.garrorel.android.Command;

/**
 * A component that shows a command in the host activity. The bound is raw because AlertCommand
 * extends the raw Command.
 */
abstract class CommandHolder<T extends Command> extends ThemedComponent {
    /**
     * Null for the customer support screen, which no command started.
     */
    final T command;

    /**
     * The command may be null, so subclasses check it before completing it.
     */
    CommandHolder(GarroRelBaseActivity activity, T command) {
        super(activity);
        this.command = command;
    }
}
