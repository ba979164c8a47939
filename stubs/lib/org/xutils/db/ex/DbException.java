/*
 * Stand-in for xUtils3's org.xutils.db.ex.DbException (the library is not served by a registry):
 * the checked exception that live.game.DatabaseManager throws when a database operation fails.
 */
package org.xutils.db.ex;

import java.io.IOException;

public class DbException extends IOException {

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
