/*
 * Checked exception that DeviceUniqueInfo throws when no context is given or a new ID cannot be
 * committed.
 */
package com.selrilia.deviceutil.exception;

/**
 * 단말 고유 ID 처리 중 발생하는 exception
 */
public class UniqueIdException extends Exception {

    private static final long serialVersionUID = 1L;

    public UniqueIdException(String message) {
        super(message);
    }
}
