/*
 * A checked exception built from a Cause constant, where each Cause carries an Android string
 * resource id for a readable message.
 */
package ru.jalsatix.otdam.model.exception;

import ru.jalsatix.otdam.client.R;

public class UserReadableException extends Exception {

    public enum Cause {
        device_not_found(R.string.device_not_found);

        private final int stringResource;

        Cause(int stringResource) {
            this.stringResource = stringResource;
        }

        public int getStringResource() {
            return stringResource;
        }

    }
    public UserReadableException(Cause cause) {
        // The message is the constant's name, such as "device_not_found"; the exception itself
        // does not keep the Cause.
        super(cause.name());
    }


}
