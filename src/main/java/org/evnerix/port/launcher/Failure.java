package org.evnerix.port.launcher;

import java.io.IOException;

/**
 * A failure with a code that Texts.failure turns into a message, and a detail (a path or a
 * message) that the message may name. The codes:
 * 1 not a ZIP archive, 2 a split archive, 3 no part of the spec in the archive, 4 an unsafe entry
 * name, 5 an unsupported compression method, 6 an encrypted entry, 7 a damaged entry (CRC),
 * 8 no space left, 9 a folder that cannot be written, 10 any other error with its message,
 * 11 stopped by the user. Public for the classic launcher, which reads archives through the same
 * Zip and turns its failures into its own codes.
 */
public final class Failure extends IOException {
    public final int code;
    public final String detail;

    Failure(int code, String detail) {
        super("failure " + code + (detail != null ? ": " + detail : ""));
        this.code = code;
        this.detail = detail;
    }

    /**
     * A Failure stays as it is. Other errors are classified by the errno names in their message:
     * ENOSPC is a full storage, EACCES and EROFS a folder that cannot be written. Anything else,
     * runtime errors included, is code 10 with its message.
     */
    static Failure of(Throwable error) {
        if (error instanceof Failure) {
            return (Failure) error;
        }
        if (!(error instanceof IOException)) {
            return new Failure(10, error.toString());
        }
        String message = String.valueOf(error.getMessage());
        int code = message.contains("ENOSPC") ? 8
                : message.contains("EACCES") || message.contains("EROFS") ? 9
                : 10;
        return new Failure(code, message);
    }
}
